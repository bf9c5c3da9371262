package new_project;

import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable
{

	static final int SEG_SIZE = 10;

	static final int MAX_TILES = 15;

	static Sprite first_collision_item_from_collisionitems_Q = null;
	static int field_move_Q;
	static int pressCount;
	static int soft_key_mask;
	static boolean movement_helper_Q;
	/**
	 * Holds four ints per player, indexed from player_placing_Q * 4.
	 */
	static int[] field_vars_P = new int[8];
	static int returned_value_Q;
	static int valueSetMask;
	static Sprite[] collision_items;
	static int key_code_bit_mask_R;
	static int key_current_frame_P;
	static int rotation_buffer_Q;
	static int[] levelTable;
	/**
	 * Each of the 60 rows has 5 slots: sprite, position, scale, params, color, in that order.
	 */
	static Object[][] entries = new Object[60][5];
	static int slotCount;
	/**
	 * Holds groups of three ints, so at most 8 groups fit.
	 */
	static int[] pending_ret_values = new int[24];
	static int pending_ret_values_size;
	static int step_value;
	static int state_count = 0;
	static int[] temp_vec = newVec2(0, 0);
	static byte prev_key_action;
	static int field_mode_R;
	static byte keys_setting_delay_Q;
	static boolean freeze_mode_Q;
	static byte rotate_buffer_index_Q;
	static boolean valueUpdated_Q;
	static Sprite first_brther_encircled_Q;
	static Sprite disabled_object_Q;
	static int move_cost_image_Q;
	static int move_cost_transform_Q;
	static int input_state;
	static int pieceChoice_Q;
	static boolean toggled;
	static int player_placing_Q;
	static boolean pvpMode_Q;
	static boolean only_pressed_chosen_key_Q;
	static boolean keys_setting_Q;
	static boolean valueSet_Q;
	static boolean notRandomized_Q;
	static int key_current_frame_chosen_P;
	static Sprite[] cells = new Sprite[16];
	public static boolean running = true;

	/**
	 * Runs one step of the input state machine. action selects the state; value 1 processes the
	 * current input and value 0 runs that state's reset. Any other value does nothing. Each call
	 * reaches push_ret at most once.
	 */
	public static final void handleKey(int action, int value)
	{
		switch (action)
		{
			case 0:
				if (value == 1)
				{
					switch (prev_key_action)
					{
						case 1:
							push_ret(22);
							return;
						case 2:
							// Modes 0 and 1 choose the same way: 1 outside pvp mode, otherwise 6
							// with movement_helper_Q and 11 without it.
							switch (field_mode_R)
							{
								case 0:
									if (!pvpMode_Q)
									{
										push_ret(1);
										return;
									}
									if (movement_helper_Q)
									{
										push_ret(6);
										return;
									}
									push_ret(11);
									return;
								case 1:
									if (!pvpMode_Q)
									{
										push_ret(1);
										return;
									}
									if (movement_helper_Q)
									{
										push_ret(6);
										return;
									}
									push_ret(11);
									return;
								case 2:
									push_ret(23);
									return;
								default:
									push_ret(22);
									return;
							}
						case 21:
							push_ret(21);
							return;
						default:
							break;
					}
				}
				if (value == 0)
				{
					input_state = 0;
					field_move_Q = 0;
				}
				return;

			case 1:
				if (value == 1)
				{
					// There is no return here, so the flags set in freeze mode combine with those
					// from the checks below.
					if (field_mode_R == 1 && freeze_mode_Q)
					{
						// keys_setting_delay_Q is decremented only when it is 2, so these repeated
						// checks move it from 2 to 1 and never below 1.
						if (keys_setting_delay_Q == 2)
						{
							keys_setting_delay_Q--;
						}
						field_move_Q |= 0x50602;
						move_cost_image_Q = 31;
						move_cost_transform_Q = 35;
					}

					// With no collision items, the state only sets field_move_Q flags and pushes
					// -1. The key checks below run only when collision_items is set.
					if (collision_items == null)
					{
						int tiles_to_place = countMapTiles();
						if (field_mode_R == 1)
						{
							if (tiles_to_place < 2)
							{
								if (keys_setting_Q)
									field_move_Q |= 1;
								else
									field_move_Q |= 0x8000;
								field_move_Q |= 0x40600;
								move_cost_image_Q = 29;
								move_cost_transform_Q = 35;
								if (keys_setting_delay_Q == 2)
								{
									keys_setting_delay_Q--;
								}
							}
						}
						else if (tiles_to_place < 4)
						{
							if (keys_setting_Q)
								field_move_Q |= 1;
							else
								field_move_Q |= 0x8000;
							field_move_Q |= 0x600;
							move_cost_image_Q = 29;
							move_cost_transform_Q = 35;
						}
						field_move_Q |= 2;
						push_ret(-1);
						return;
					}

					if ((key_code_bit_mask_R & 0x078) != 0)
					{
						if (field_mode_R == 1)
						{
							// In mode 1 every qualifying press appends a one bit, so three presses
							// leave 0b111 whichever frames were pressed. Other modes set the bit
							// for the current frame instead. Java uses only the low five bits of a
							// shift count, so frames 32 and up wrap onto bits 0-31.
							returned_value_Q <<= 1;
							returned_value_Q |= 1;
						}
						else
							returned_value_Q |= (1 << key_current_frame_P);
					}

					if (key_code_bit_mask_R == 0x002)
					{
						if (key_current_frame_P == 0)
						{
							if (keys_setting_delay_Q == 2)
							{
								keys_setting_delay_Q--;
							}
							push_ret(3);
							return;
						}
						if (field_mode_R != 2 && key_current_frame_P == 8)
						{
							requestEndTurn();
							return;
						}
						// This sets the low 20 bits at once.
						returned_value_Q |= 0xfffff;
						push_ret(2);
						return;
					}
					if (key_code_bit_mask_R == 0x080)
					{
						if (keys_setting_delay_Q == 2)
						{
							keys_setting_delay_Q--;
						}
						push_ret(4);
						return;
					}
					if (key_code_bit_mask_R == 0x001)
					{
						if (field_mode_R == 2)
						{
							if (!keys_setting_Q)
							{
								keys_setting_Q = true;
								key_current_frame_chosen_P = key_current_frame_P;
								// Frame 0 stands for the value held in rotation_buffer_Q.
								if (key_current_frame_chosen_P == 0)
									key_current_frame_chosen_P = rotation_buffer_Q;
								only_pressed_chosen_key_Q = (key_current_frame_chosen_P == rotate_buffer_index_Q);
							}
						}
						else
						{
							keys_setting_Q = true;
						}
					}
				}

				if (value == 0)
				{
					// Leaving this state sets 0x2000 and clears both the selection and the
					// collected bits.
					field_move_Q |= 0x2000;
					keys_setting_Q = false;
					returned_value_Q = 0;
				}
				return;

			case 2:
				if (value == 1)
				{
					if (collision_items == null)
					{
						if (countMapTiles() < 4 && field_mode_R != 1)
						{
							field_move_Q |= 0x603;
							move_cost_image_Q = 29;
							move_cost_transform_Q = 35;
						}
						else if (field_mode_R == 2)
						{
							field_move_Q |= 0x20000;
						}
						push_ret(-1);
						return;
					}

					if ((key_code_bit_mask_R & 0x078) != 0)
					{
						if (field_mode_R == 1)
						{
							returned_value_Q <<= 1;
							returned_value_Q |= 1;
						}
						else
							returned_value_Q |= (1 << key_current_frame_P);
					}

					if (key_code_bit_mask_R == 0x002)
					{
						if (key_current_frame_P == 0)
						{
							if (keys_setting_delay_Q == 2)
							{
								keys_setting_delay_Q--;
							}
							push_ret(3);
							return;
						}
						if (field_mode_R != 2 && key_current_frame_P == 8)
						{
							requestEndTurn();
							return;
						}
						returned_value_Q |= 0xfffff;
					}
				}
				return;

			case 3:
				if (value == 1)
				{
					if (collision_items == null)
					{
						int tiles_to_place = countMapTiles();
						if (field_mode_R == 1)
						{
							if (tiles_to_place < 2)
							{
								field_move_Q |= 0x40643;
								move_cost_image_Q = 29;
								move_cost_transform_Q = 35;
							}
							else
							{
								field_move_Q |= 0x42;
							}
						}
						else if (tiles_to_place < 4)
						{
							move_cost_image_Q = 29;
							move_cost_transform_Q = 35;
							field_move_Q |= 0x643;
						}
						else
						{
							field_move_Q |= 0x42;
						}
						push_ret(-1);
						return;
					}

					if ((key_code_bit_mask_R & 0x078) != 0)
					{
						if (field_mode_R == 1)
						{
							returned_value_Q <<= 1;
							returned_value_Q |= 1;
						}
						else
							returned_value_Q |= (1 << key_current_frame_P);
					}

					if (key_code_bit_mask_R == 0x002)
					{
						if (key_current_frame_P == 8)
						{
							requestEndTurn();
							return;
						}
						if (key_current_frame_P != 0)
						{
							returned_value_Q |= 0xfffff;
						}
					}
				}
				return;

			case 4:
				if (value == 1)
				{
					if (collision_items == null)
					{
						field_move_Q |= 0x1643;
						move_cost_image_Q = 28;
						move_cost_transform_Q = 33;
						push_ret(-1);
						return;
					}
					if (key_code_bit_mask_R == 0x002 && key_current_frame_P == 8)
					{
						requestEndTurn();
					}
				}
				return;

			case 6:
				if (value == 1)
				{
					checkRestart();
					if (collision_items == null)
					{
						if (field_mode_R == 1 && (field_move_Q & 0x00040000) != 0)
						{
							field_move_Q |= 0x44000;
						}
						if (returned_value_Q == 0 && keys_setting_delay_Q == 1)
						{
							field_move_Q |= 0x44200;
							move_cost_image_Q = 31;
						}
						field_move_Q |= 2;
						push_ret(-1);
						return;
					}

					if ((key_code_bit_mask_R & 0x078) != 0)
					{
						returned_value_Q |= (1 << key_current_frame_P);
					}

					if (key_code_bit_mask_R == 0x002)
					{
						if (key_current_frame_P == 0)
						{
							if (keys_setting_delay_Q == 2)
							{
								keys_setting_delay_Q--;
							}
							push_ret(8);
							return;
						}
						if (key_current_frame_P == 8)
						{
							field_move_Q |= 0x10;
							push_ret(-1);
							return;
						}
						if (field_mode_R == 0)
						{
							// Shift binds tighter than &, so this reads (1 << key_current_frame_P)
							// & 0xfe00. It is true only for frames 9 through 15.
							if ((1 << key_current_frame_P & 0xfe00) != 0)
							{
								field_move_Q |= 0x100;
							}
						}
						else if ((1 << key_current_frame_P & 0xfe00) != 0)
						{
							field_move_Q |= 0x100;
						}
						field_move_Q |= 0x80;
						push_ret(7);
						return;
					}
					if (key_code_bit_mask_R == 0x080 && key_current_frame_P == 0)
					{
						if (keys_setting_delay_Q == 2)
						{
							keys_setting_delay_Q--;
						}
						push_ret(9);
						return;
					}
					if (key_code_bit_mask_R == 0x001)
					{
						// && binds tighter than ||, so this holds when the frame is 0 with
						// rotation buffer 8, or when the frame is 8 with rotation buffer 0.
						if (key_current_frame_P == 0 && rotation_buffer_Q == 8 || key_current_frame_P == 8 && rotation_buffer_Q == 0)
						{
							if (!keys_setting_Q)
							{
								keys_setting_Q = true;
								if (field_mode_R == 0 || field_mode_R == 1)
								{
									only_pressed_chosen_key_Q = true;
									field_move_Q |= 0x4000;
									push_ret(7);
									return;
								}
							}
						}
						else if (!keys_setting_Q)
						{
							returned_value_Q = 0;
							keys_setting_Q = true;
							key_current_frame_chosen_P = key_current_frame_P;
							if (key_current_frame_chosen_P == 0)
								key_current_frame_chosen_P = rotation_buffer_Q;
						}
					}
				}
				if (value == 0)
				{
					returned_value_Q = 0;
					field_move_Q |= 0x2000;
					keys_setting_Q = false;
					// Each player owns four ints of field_vars_P, starting at player_placing_Q *
					// 4. With 8 entries only players 0 and 1 fit, and player 1 resets index 4.
					// 65278 is 0xFEFE, which leaves bits 0 and 8 clear.
					field_vars_P[(player_placing_Q << 2) + 0] = 65278;
				}
				return;

			case 7:
				if (value == 1)
				{
					checkRestart();
					if (collision_items == null)
					{
						if (only_pressed_chosen_key_Q && keys_setting_delay_Q == 1)
						{
							field_move_Q &= ~0x80;
							field_move_Q |= 0x44202;
							move_cost_image_Q = 31;
						}
						push_ret(-1);
						return;
					}

					if (key_code_bit_mask_R == 0x002)
					{
						if (key_current_frame_P == 0)
						{
							field_move_Q &= ~0x80;
							field_move_Q |= 2;
							if (keys_setting_delay_Q == 2)
							{
								keys_setting_delay_Q--;
							}
							push_ret(8);
							return;
						}
						if (key_current_frame_P == 8)
						{
							field_move_Q |= 0x10;
							push_ret(-1);
						}
					}
				}
				return;

			case 8:
				if (value == 1)
				{
					if (collision_items == null)
					{
						field_move_Q |= 0x40042;
						push_ret(-1);
						return;
					}

					if (key_code_bit_mask_R == 0x002 && key_current_frame_P == 8)
					{
						field_move_Q |= 0x10;
						push_ret(-1);
					}
				}
				return;

			case 9:
				if (value == 1)
				{
					if (collision_items == null)
					{
						field_move_Q |= 0x41642;
						move_cost_image_Q = 28;
						move_cost_transform_Q = 33;
						push_ret(-1);
						return;
					}

					if (key_code_bit_mask_R == 0x002 && key_current_frame_P == 8)
					{
						field_move_Q |= 0x10;
						push_ret(-1);
					}
				}
				return;

			case 11:
				if (value == 1)
				{
					checkRestart();
					if (collision_items == null)
					{
						if (field_mode_R == 1 && (field_move_Q & 0x00040000) != 0)
						{
							field_move_Q |= 0x44000;
						}
						if (keys_setting_delay_Q == 1 && (!keys_setting_Q || (returned_value_Q == 0 && valueSetMask == 0)))
						{
							field_move_Q |= 0x44200;
							move_cost_image_Q = 31;
						}
						field_move_Q |= 2;
						push_ret(-1);
						return;
					}

					if ((key_code_bit_mask_R & 0x078) != 0)
					{
						returned_value_Q |= (1 << key_current_frame_P);
					}

					if (key_code_bit_mask_R == 0x002)
					{
						// The frame's bit is recorded before the frame is tested, so frames 0 and
						// 8 also leave their bit set until the value 0 reset.
						valueSetMask |= (1 << key_current_frame_P);
						if (key_current_frame_P == 0)
						{
							if (keys_setting_delay_Q == 2)
							{
								keys_setting_delay_Q--;
							}
							push_ret(14);
							return;
						}
						if (key_current_frame_P == 8)
						{
							push_ret(13);
							return;
						}
						if ((field_vars_P[(player_placing_Q << 2) + 0] & (1 << key_current_frame_P)) != 0)
						{
							field_move_Q |= 0x2000;
							push_ret(12);
							return;
						}
						push_ret(17);
						return;
					}
					if (key_code_bit_mask_R == 0x080 && key_current_frame_P == 0)
					{
						if (keys_setting_delay_Q == 2)
						{
							keys_setting_delay_Q--;
						}
						push_ret(15);
						return;
					}
					if (key_code_bit_mask_R == 0x001 && !keys_setting_Q)
					{
						returned_value_Q = 0;
						keys_setting_Q = true;
						key_current_frame_chosen_P = key_current_frame_P;
						if (key_current_frame_chosen_P == 0)
							key_current_frame_chosen_P = rotation_buffer_Q;
						only_pressed_chosen_key_Q = (field_vars_P[(player_placing_Q << 2) + 1] & (1 << key_current_frame_chosen_P)) == 0;
						if (only_pressed_chosen_key_Q && (keys_setting_delay_Q == 1 || field_mode_R == 0))
						{
							field_move_Q |= 0x44200;
							move_cost_image_Q = 31;
							field_move_Q |= 2;
						}
					}
				}
				if (value == 0)
				{
					returned_value_Q = 0;
					valueSetMask = 0;
					keys_setting_Q = false;
				}
				return;

			case 12:
				if (value == 1)
				{
					checkRestart();
					if (collision_items == null)
					{
						if (only_pressed_chosen_key_Q)
						{
							if (keys_setting_delay_Q == 1)
							{
								field_move_Q |= 0x44200;
								move_cost_image_Q = 31;
							}
							field_move_Q |= 2;
						}
						push_ret(-1);
						return;
					}

					if ((key_code_bit_mask_R & 0x078) != 0)
					{
						returned_value_Q |= (1 << key_current_frame_P);
					}

					if (key_code_bit_mask_R == 0x002)
					{
						valueSetMask |= (1 << key_current_frame_P);
						if (key_current_frame_P == 0)
						{
							if (keys_setting_delay_Q == 2)
							{
								keys_setting_delay_Q--;
							}
							push_ret(14);
							return;
						}
						if (key_current_frame_P == 8)
						{
							field_move_Q |= 0x10;
							push_ret(-1);
						}
					}
				}
				return;

			case 13:
				if (value == 1)
				{
					if (collision_items == null)
					{
						// look for another selectable tile that may still be placed
						for (Sprite tile = first_collision_item_from_collisionitems_Q; tile != null; tile = tile.tmp)
						{
							// The loop walks the list linked through tmp. It stops at the first
							// tile that is selectable, is not disabled_object_Q, and either has
							// its anim bit set in the player's first field_vars_P word or is
							// allowed by only_pressed_chosen_key_Q.
							if (isSelectableTileSprite(tile) && tile != disabled_object_Q
								&& ((field_vars_P[(player_placing_Q << 2) + 0] & (1 << tile.anim)) != 0 || only_pressed_chosen_key_Q))
							{
								field_move_Q |= 0x10;
								push_ret(-1);
								return;
							}
						}
						// This is reached only when no tile in the list qualifies.
						field_move_Q |= 8;
						push_ret(-1);
						return;
					}

					if (key_code_bit_mask_R == 0x002 && key_current_frame_P == 0)
					{
						field_move_Q |= 0x10;
						push_ret(-1);
						return;
					}
				}
				if (value == 0)
				{
					// This is an assignment, not an OR, so every other field_move_Q flag is
					// dropped and only 0x2000 remains.
					field_move_Q = 0x2000;
				}
				return;

			case 14:
				if (value == 1)
				{
					if (collision_items == null)
					{
						field_move_Q |= 0x40042;
						push_ret(-1);
						return;
					}

					if (key_code_bit_mask_R == 0x002)
					{
						if (key_current_frame_P == 8)
						{
							// 0x10 is set while 0x200, 0x400 and 2 are cleared, so this exit
							// leaves none of those three set.
							field_move_Q |= 0x10;
							field_move_Q &= ~0x200;
							field_move_Q &= ~0x400;
							field_move_Q &= ~2;
							push_ret(-1);
							return;
						}
						if ((field_vars_P[(player_placing_Q << 2) + 0] & (1 << key_current_frame_P)) != 0)
						{
							field_move_Q |= 0x2000;
						}
					}
				}
				return;

			case 15:
				if (value == 1)
				{
					if (collision_items == null)
					{
						field_move_Q |= 0x41642;
						move_cost_image_Q = 28;
						move_cost_transform_Q = 33;
						push_ret(-1);
						return;
					}

					if (key_code_bit_mask_R == 0x002 && (field_vars_P[(player_placing_Q << 2) + 0] & (1 << key_current_frame_P)) != 0)
					{
						field_move_Q |= 0x2000;
						return;
					}

					if (key_code_bit_mask_R == 0x002 && key_current_frame_P == 8)
					{
						field_move_Q |= 0x10;
						push_ret(-1);
					}
				}
				return;

			case 17:
				if (value == 1)
				{
					if (collision_items == null)
					{
						field_move_Q |= 2;
						push_ret(-1);
						return;
					}

					if ((key_code_bit_mask_R & 0x078) != 0)
					{
						returned_value_Q |= (1 << key_current_frame_P);
					}

					if (key_code_bit_mask_R == 0x002)
					{
						if (key_current_frame_P == 0)
						{
							if (keys_setting_delay_Q == 2)
							{
								keys_setting_delay_Q--;
							}
							push_ret(14);
							return;
						}
						if (key_current_frame_P == 8)
						{
							if ((field_vars_P[(player_placing_Q << 2) + 0] & (1 << key_current_frame_P)) != 0)
								field_move_Q |= 8;
							else
								field_move_Q |= 0x10;
							push_ret(-1);
							return;
						}
						field_move_Q |= 0x2000;
						if ((field_vars_P[(player_placing_Q << 2) + 0] & (1 << key_current_frame_P)) != 0 && field_mode_R == 1)
						{
							push_ret(12);
						}
					}
				}
				return;

			case 21:
				if (value == 1)
				{
					if (collision_items == null)
					{
						// cells[3] must be set before this runs, and so must cells[1] when
						// pieceChoice_Q is 1.
						if (cells[3].targeted && (pieceChoice_Q != 1 || cells[1].targeted))
						{
							field_move_Q |= 8;
						}
						else
						{
							field_move_Q |= 0x10;
						}
						push_ret(-1);
						return;
					}

					if (pieceChoice_Q != 2 && key_code_bit_mask_R == 256)
					{
						field_move_Q |= 0x10;
						push_ret(-1);
						return;
					}
					// This reads as (choice 1 and frame not 1) or (choice neither 1 nor 2), and
					// the remaining conditions must also hold.
					if ((pieceChoice_Q == 1 && key_current_frame_P != 1 || pieceChoice_Q != 2 && pieceChoice_Q != 1)
						&& key_code_bit_mask_R == 0x001 && key_current_frame_P != 3 && !keys_setting_Q)
					{
						field_move_Q |= 0x10;
						push_ret(-1);
						return;
					}
					if (pieceChoice_Q == 2 && !freeze_mode_Q)
					{
						freeze_mode_Q = false;
						field_move_Q |= 0x10;
						push_ret(-1);
						return;
					}
					if (key_code_bit_mask_R == 0x002 && key_current_frame_P == 0)
					{
						field_move_Q |= 0x10;
						push_ret(-1);
						return;
					}
					if (key_code_bit_mask_R == 0x080 && key_current_frame_P == 0)
					{
						field_move_Q |= 0x10;
						push_ret(-1);
						return;
					}
					if (key_code_bit_mask_R == 0x001)
					{
						keys_setting_Q = true;
					}
				}
				if (value == 0)
				{
					only_pressed_chosen_key_Q = false;
					keys_setting_Q = false;
					// All flags are cleared first, so the result is exactly 0x2000.
					field_move_Q = 0;
					field_move_Q |= 0x2000;
				}
				return;

			case 22:
				if (value == 1)
				{
					if (collision_items == null)
					{
						// Only 1 to 3 presses counted since the last reset take this path. Zero
						// presses, or four and above, fall to the flags below.
						if (pressCount >= 1 && pressCount < 4)
						{
							if (valueSet_Q)
							{
								field_move_Q &= ~0x800;
								// disabled_object_Q and first_brther_encircled_Q must both be
								// non-null whenever valueSet_Q is set. Higher, lower and equal
								// rank each pick a different flag set and different cost values.
								if (disabled_object_Q.stats.rank > first_brther_encircled_Q.stats.rank)
								{
									field_move_Q |= 0x60a;
									move_cost_image_Q = 39;
									move_cost_transform_Q = 42;
								}
								else if (disabled_object_Q.stats.rank < first_brther_encircled_Q.stats.rank)
								{
									field_move_Q |= 0x608;
									move_cost_image_Q = 39;
									move_cost_transform_Q = 42;
								}
								else
								{
									field_move_Q |= 0xe22;
									move_cost_image_Q = 40;
									move_cost_transform_Q = 43;
								}
							}
							else
							{
								field_move_Q |= 0x802;
							}
							push_ret(-1);
							return;
						}
						field_move_Q |= 0x60a;
						move_cost_image_Q = 41;
						move_cost_transform_Q = 44;
						field_move_Q &= ~0x800;
						push_ret(-1);
						return;
					}

					if ((key_code_bit_mask_R & 0x078) != 0 && key_current_frame_P == 0)
					{
						pressCount++;
					}
				}
				if (value == 0)
				{
					pressCount = 0;
					field_move_Q |= 0x2000;
				}
				return;

			case 23:
				if (value == 1)
				{
					if (pvpMode_Q)
					{
						if (collision_items == null)
						{
							if (!notRandomized_Q)
							{
								field_move_Q |= 0x4200;
								move_cost_image_Q = 31;
							}
							field_move_Q |= 2;
							push_ret(-1);
							return;
						}

						if (key_code_bit_mask_R == 0x002 && key_current_frame_P == 0)
						{
							field_move_Q |= 0x40;
							push_ret(25);
							return;
						}
						if (key_code_bit_mask_R == 0x080 && key_current_frame_P == 0)
						{
							move_cost_image_Q = 28;
							field_move_Q |= 0x1200;
							push_ret(25);
							return;
						}
					}
					else
					{
						if (collision_items == null)
						{
							field_move_Q |= 0xc202;
							move_cost_image_Q = 31;
							push_ret(-1);
							return;
						}

						if (key_current_frame_P == 0 && (key_code_bit_mask_R == 0x002 || key_code_bit_mask_R == 0x080))
						{
							move_cost_image_Q = 29;
							field_move_Q |= 0x8242;
							push_ret(-1);
							return;
						}
					}

					if (key_code_bit_mask_R == 0x001)
					{
						// As in the other states, frame 0 falls back to rotation_buffer_Q.
						key_current_frame_chosen_P = key_current_frame_P != 0 ? key_current_frame_P : rotation_buffer_Q;
						if (!notRandomized_Q && key_current_frame_chosen_P != rotate_buffer_index_Q)
						{
							push_ret(25);
							return;
						}
						push_ret(24);
						return;
					}
					if (key_code_bit_mask_R == 0x002 && key_current_frame_P == 9 && notRandomized_Q)
					{
						soft_key_mask |= (1 << key_current_frame_P);
						valueUpdated_Q = true;
					}
				}
				if (value == 0)
				{
					soft_key_mask = 0;
				}
				return;

			case 24:
				if (value == 1)
				{
					if (collision_items == null)
					{
						if (soft_key_mask == 0)
						{
							if (!pvpMode_Q)
							{
								// count the keys pressed among the first 17
								int count = 0;
								for (int bit = 0; bit <= 16; bit++)
								{
									// Adds bit number "bit" of returned_value_Q to the count, so
									// 0b1011 gives a count of 3.
									count += returned_value_Q >> bit & 1;
								}
								// Fewer than four counted bits keep the state open with cost 31.
								// Four or more clear 0x4600 and set only flag 2.
								if (count < 4)
								{
									field_move_Q |= 0xc202;
									move_cost_image_Q = 31;
									push_ret(-1);
									return;
								}
								field_move_Q &= ~0x4600;
								field_move_Q |= 2;
								push_ret(-1);
								return;
							}
							if (returned_value_Q == 0 && !notRandomized_Q)
							{
								field_move_Q |= 0x4200;
								move_cost_image_Q = 31;
							}
							else
							{
								field_move_Q &= ~0x4600;
							}
							field_move_Q |= 2;
							push_ret(-1);
							return;
						}
						// Bit 9 of soft_key_mask is tested before the rotate_buffer_index_Q bit,
						// so a mask holding both takes this branch.
						if ((soft_key_mask >> 9 & 1) != 0)
						{
							if (!notRandomized_Q)
							{
								field_move_Q |= 8;
								field_move_Q &= ~2;
							}
							else
							{
								valueUpdated_Q = true;
							}
						}
						else
						{
							if ((soft_key_mask >> rotate_buffer_index_Q & 1) != 0)
							{
								field_move_Q |= 0x20000;
							}
							soft_key_mask = 0;
							if (!notRandomized_Q)
							{
								field_move_Q &= ~2;
							}
						}
						field_move_Q &= ~0x4600;
						push_ret(-1);
						return;
					}

					if (key_code_bit_mask_R == 0x002 && key_current_frame_P == 0)
					{
						field_move_Q |= 0x40;
						push_ret(25);
						return;
					}
					if (key_code_bit_mask_R == 0x002 && key_current_frame_P != 0)
					{
						soft_key_mask |= (1 << key_current_frame_P);
					}
					else if ((key_code_bit_mask_R & 0x078) != 0)
					{
						returned_value_Q |= (1 << key_current_frame_P);
						field_move_Q &= ~0x4600;
					}
				}
				if (value == 0)
				{
					// Leaving this state always restores cost 31 and flags 0x4202.
					returned_value_Q = 0;
					move_cost_image_Q = 31;
					field_move_Q |= 0x4202;
				}
				return;

			case 25:
				if (value == 1)
				{
					if (collision_items == null)
					{
						if (soft_key_mask == 0)
						{
							if (!pvpMode_Q)
							{
								field_move_Q |= 0x8000;
							}
							field_move_Q |= 2;
						}
						else if ((soft_key_mask >> 9 & 1) != 0)
						{
							valueUpdated_Q = true;
							field_move_Q |= 2;
							field_move_Q &= ~0x400;
						}
						else
						{
							if ((soft_key_mask >> rotate_buffer_index_Q & 1) != 0 || !pvpMode_Q)
							{
								field_move_Q |= 0x20000;
							}
							soft_key_mask = 0;
							field_move_Q |= 2;
						}
						push_ret(-1);
						return;
					}

					if (key_code_bit_mask_R == 0x002 && key_current_frame_P != 0)
					{
						soft_key_mask |= (1 << key_current_frame_P);
					}
				}
				if (value == 0)
				{
					field_move_Q |= 0x4000;
				}
				return;

			default:
				break;
		}
	}

	public static final void initTables()
	{
		int i = 0;
		byte[] data = Resources.readResourceBytes(1, 0);
		levelTable = new int[9 * 14];

		// The table is row-major: entry (a, b) lives at a * 14 + b.
		for (int a = 0; a < 9; ++a)
		{
			for (int b = 0; b < 14; ++b)
			{
				// fixed-point entries with 14 fractional bits, the percentages scaled down by 100
				if (b <= 6)
				{
					// Columns 0-6 and 11 become 14-bit fixed point divided by 100, so a stored 50
					// gives 50 * 16384 / 100 = 8192. The shift comes before the division, so any
					// stored value of 131072 or more overflows int.
					levelTable[a * 14 + b] = (readIntBE(data, i) << 14) / 100;
					i += 4;
				}
				else if (b == 11)
				{
					levelTable[a * 14 + b] = (readIntBE(data, i) << 14) / 100;
					i += 4;
				}
				else if (b <= 10)
				{
					// Columns 7-10 use the same 14-bit fixed point as whole numbers with no
					// division, so a stored 3 becomes 49152.
					levelTable[a * 14 + b] = (readIntBE(data, i) << 14);
					i += 4;
				}
				else
				{
					// Columns 12 and 13 each take one byte read as unsigned (0-255). Each row
					// therefore reads 8 four-byte ints plus 2 bytes, 34 bytes in all, and the
					// whole table reads 306 bytes. The branch order fixes the read offset, so
					// reordering the columns changes which bytes each column gets.
					levelTable[a * 14 + b] = ((int)(data[i++])) & 0xFF;
				}
			}

		}
		// This runs only after every row of levelTable is filled.
		initScores();

	}

	public static final int registerEntry(Sprite sprite, int[] pos, int[] scale, int[] color, Object[] params)
	{
		// slotCount must stay below 60, the number of rows in entries.
		Object[] v = entries[slotCount];
		v[0] = sprite;

		// The int[2] vectors in a row are created once and reused by later registrations into the
		// same row.
		if (v[1] == null)
		{
			v[1] = new int[2];
		}

		// A null pos is stored as (0, 0), and the same holds for a null scale below.
		if (pos != null)
			setVec2((int[])v[1], pos);
		else setVec2XY((int[])v[1], 0, 0);

		if (v[2] == null)
		{
			v[2] = new int[2];
		}

		if (scale != null)
			setVec2((int[])v[2], scale);
		else setVec2XY((int[])v[2], 0, 0);

		// color and params are stored as the same array references, not copies.
		v[4] = color;

		v[3] = params;

		// Returns the row just filled, then advances slotCount.
		return slotCount++;
	}

	public static final int pushValue(int ret)
	{
		// Values are three ints apart and only the first int of each group is written here. That
		// means 24 ints hold 8 values, so pending_ret_values_size must stay below 8.
		pending_ret_values[pending_ret_values_size * 3 + 0] = ret;
		// Returns the index the value was stored under.
		return pending_ret_values_size++;
	}

}
