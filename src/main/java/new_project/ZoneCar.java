/*
 * Runs a fixed-point table simulation in which each object is a ball, pocket, cushion, node, wall
 * or camera object, chosen by category; the constructor prepends most categories to static singly
 * linked lists. simulate repeatedly asks findPairs for the earliest contacts, which are kept
 * sorted in the shared pairStack and distances arrays. It moves every object of its list up to the
 * first contact with tickCooldown then applyMotion, and hands the pair to resolveCollision,
 * setTarget, dampen or steer according to the second object's category. advance does one such step
 * on any list, such as the shadows that syncPairs refreshes from the balls. Methods borrow scratch
 * vectors from vecStack by raising stackDepth, and must lower it by the same amount before
 * returning.
 */
package new_project;

/**
 * 球的物理：运动更新、碰撞检测与碰撞响应。
 * 位置、速度等数值均为 14 位小数的定点数。
 */
public final class ZoneCar {
    /** 精灵类型，同时用作碰撞掩码中的位序号 */
    public int type;
    public ZoneCar parent;
    /** 显示用的精灵 */
    public AnimatedSprite controller;
    /**
     * Set by moveTowardTarget once the sequence-1 animation reaches its last step; while an object
     * is targeted but not yet arrived, findPairs still counts it in blockedMask.
     */
    public boolean arrived;
    public int level = 3;
    /**
     * Single-bit code: 1 ball, 2 pocket, 8 cushion, 16 node, 128 wall, 512 camera object. The
     * constructor uses it to pick arrays and a list, and simulate and advance use the second
     * object's category to choose the contact response.
     */
    public int category;
    /**
     * Link to the next object of the same list; the constructor prepends, so each list runs from
     * the newest object to the oldest.
     */
    public ZoneCar next;
    /** 配对的影子对象 */
    public ZoneCar pair;
    /**
     * Centre position in 14-bit fixed point (16384 = 1.0); on the table y is negative, as the
     * border checks on -posY show.
     */
    public int posX;
    public int posY;
    /** 方向向量（单位化） */
    public int[] velocity;
    /** 速度大小（定点数） */
    public int speed;
    /**
     * Set by setTarget and by tickCooldown's border case; findPairs skips targeted objects on both
     * sides of a pair, and update then drives them with moveTowardTarget.
     */
    public boolean targeted;
    /** 当前步的位移 */
    public int[] delta;
    /** 外力累加 */
    public int[] force;
    /**
     * Sideways term that dampen adds perpendicular to the reflected velocity, used once and then
     * cleared.
     */
    public int spin;
    /**
     * Counted down by tickCooldown in the same units as deltaTime; while it is positive the ball
     * moves at a third of its distance and findPairs skips it.
     */
    public int cooldown;
    /**
     * Compared with cooldown in update to choose sprite sequence 3 or 4, and zeroed together with
     * cooldown when it runs out.
     */
    public int reloadTime;
    /** 目标对象 */
    public ZoneCar target;
    /**
     * For a cushion, rangeMin and rangeMax are the segment's end points. For
     * GameCanvas.activePanel, update uses rangeMin as the goal it slides toward and clamps.
     */
    public int[] rangeMin;
    public int[] rangeMax;
    /**
     * Set once an object's position has advanced; findPairs then recomputes its delta through
     * tickCooldown and clears the flag.
     */
    public boolean dirty;
    /**
     * Non-zero makes findPairs use velocity itself as this step's delta and treat the object as
     * moving.
     */
    public int couldJump;
    /**
     * A cushion's unit normal, used by costToSegment for the approach test and by dampen for the
     * reflection.
     */
    public int[] extent;
    /**
     * Half-width of the culling box in findPairs; every constructor call resets it to 515328
     * (31.453125).
     */
    public static int searchRange;
    /**
     * Each findPairs call ORs in a bit for every object that is moving, cooling down, or targeted
     * but not arrived; the k-th object of the searched list owns bit k+1. findPairs never clears
     * it.
     */
    public static int blockedMask;
    /**
     * Heads of the per-category lists built by the constructor; the shadow made for each ball goes
     * on shadowList.
     */
    public static ZoneCar ballList;
    public static ZoneCar shadowList;
    public static ZoneCar cushionList;
    public static ZoneCar nodeList;
    public static ZoneCar pocketList;
    /**
     * Lone objects that tickCooldown hands to applyCollision when a cooldown ends at the border or
     * away from it.
     */
    public static ZoneCar wallList = new ZoneCar(128, null);
    public static ZoneCar cornerList = new ZoneCar(256, null);
    /**
     * Pair found by the latest findPairs search, or in simulate the front of the queue;
     * applyCollision and the responses act on these two.
     */
    public static ZoneCar pairFirst;
    public static ZoneCar pairSecond;
    /**
     * Cushion segments searched in zone order: slots 0–17 map three at a time to zone bits 0–5,
     * and slots 18–23 one each to bits 6–11. All 24 must be set before findPairs runs.
     */
    public static ZoneCar[] fixedObstacles = new ZoneCar[24];
    /**
     * Point obstacles tested under zone bits 12–23. Entries 0–5 also give the x and y thresholds
     * that computeZoneMask compares against.
     */
    public static ZoneCar[] edges = new ZoneCar[12];
    /**
     * Result of computeZoneMask, read by findPairs right after it is computed for the same object.
     */
    public static int zoneMask;
    /** 临时向量栈，避免分配 */
    public static int[][] vecStack = new int[7][2];
    /**
     * Index of the top vecStack slot in use; −1 means empty. Only 7 slots exist, so no more than 7
     * scratch vectors can be held at once across nested calls.
     */
    public static int stackDepth = -1;
    /**
     * Contact times of the queued pairs, in ascending order and parallel to pairStack; vacated
     * slots hold Integer.MAX_VALUE.
     */
    public static int[] distances = new int[7];
    public static ZoneCar[][] pairStack = new ZoneCar[7][2];
    /**
     * One bit per object type; −1 means every object is searched. simulate narrows it to the
     * objects just struck.
     */
    public static int activeMask;
    /**
     * Number of valid entries in pairStack and distances, from 0 to MAX_PAIRS.
     */
    public static int pairCount;
    /**
     * −1 when off; insertPair starts it at MAX_PAIRS on the first overflow, and simulate counts
     * handled contacts down to a full reset.
     */
    public static int resetCounter;
    static final int MAX_PAIRS = 7;
    /**
     * 1.0 in 14-bit fixed point.
     */
    static final int FIXED_ONE = 16384;
    /**
     * 2.25 in fixed point; pairCost sums two of these for ball contact.
     */
    static final int BALL_RADIUS = 36864;

    /**
     * Advances one object's presentation after a physics step: a ball's sprite sequence and screen
     * origin, the type-66 object's two-phase glide toward GameCanvas.activePanel, or, for category
     * 512, the camera zoom and view centre. Other objects are left unchanged.
     */
    public final void update() {
        if (category == 1) {
            if (cooldown > 0) {
                // A cooldown above twice reloadTime, or at most reloadTime, shows sequence 3, and
                // the band between shows 4. For example, reloadTime 100 shows 4 only for cooldowns
                // from 101 to 200.
                if (cooldown > reloadTime << 1)
                    controller.setSequence(3);
                else
                if (cooldown > reloadTime)
                    controller.setSequence(4);
                else
                    controller.setSequence(3);
            } else
            if (targeted) {
                // Once arrived, a targeted ball keeps its last sequence; only its origin is
                // refreshed below.
                if (!arrived)
                    moveTowardTarget();
            } else
            if (speed == 0 && force[0] == 0 && force[1] == 0) {
                // The at-rest sequence is chosen once, while the sprite is still in 0. frameCount
                // ≤ 8 gives 2; otherwise nextInt() & 3 adds 0–3, for a sequence from 2 to 5.
                if (controller.sequenceIndex == 0)
                    controller.setSequence(controller.frameCount <= 8 ? 2 : (GameCanvas.random.nextInt() & 3) + 2);
            } else
            if (controller.sequenceIndex != 0) {
                // Moving again puts the sprite back to sequence 0.
                controller.setSequence(0);
            }
            // Screen x is shifted by tableOffsetX and screen y is negated, since posY grows
            // upward.
            controller.setOrigin((posX >> 14) + GameCanvas.tableOffsetX, -(posY >> 14));
            return;
        }
        if (type == 66) {
            int deltaX;
            int deltaY;
            switch (controller.sequenceIndex) {
            default:
                break;

            case 0: // '\0'
                // Each call moves the origin a third of the remaining screen gap plus one pixel,
                // and Java division truncates toward zero. A gap of 12 gives a step of 5. The step
                // is 0 only when the truncated third is −1, as for a gap of −4; then the origin
                // snaps onto the panel and sequence 1 starts.
                deltaX = ((GameCanvas.activePanel.posX >> 14) + GameCanvas.tableOffsetX - controller.originX) / 3 + 1;
                deltaY = (-(GameCanvas.activePanel.posY >> 14) - controller.originY) / 3 + 1;
                controller.setOrigin(controller.originX + deltaX, controller.originY + deltaY);
                if (deltaX == 0 && deltaY == 0)
                {
                    controller.setOrigin((GameCanvas.activePanel.posX >> 14) + GameCanvas.tableOffsetX, -(GameCanvas.activePanel.posY >> 14));
                    controller.setSequence(1);
                }
                break;

            case 1: // '\001'
                if (!GameCanvas.confirmFlag)
                {
                    // While confirmFlag is clear, the panel itself moves a third of its screen gap
                    // toward rangeMin on each call. The y gap is measured in negated screen units,
                    // so it is negated back before shifting into fixed point.
                    deltaX = ((GameCanvas.activePanel.rangeMin[0] >> 14) + GameCanvas.tableOffsetX - controller.originX) / 3 + 1;
                    deltaY = (-(GameCanvas.activePanel.rangeMin[1] >> 14) - controller.originY) / 3;
                    GameCanvas.activePanel.setPosition(GameCanvas.activePanel.posX + (deltaX << 14), GameCanvas.activePanel.posY + (-deltaY << 14));
                    if (GameCanvas.activePanel != null && controller != null)
                        controller.setOrigin((GameCanvas.activePanel.posX >> 14) + GameCanvas.tableOffsetX + 1, -(GameCanvas.activePanel.posY >> 14));
                    if (deltaX == 0 && deltaY == 0)
                    {
                        // These clamps keep rangeMin at least BALL_RADIUS inside the arena:
                        // 184320 = 147456 + 36864, 1028096 = 1064960 − 36864, and y runs from
                        // −1896448 = −(1933312 − 36864) to −184320.
                        if (GameCanvas.activePanel.rangeMin[0] > 1028096)
                            GameCanvas.activePanel.rangeMin[0] = 1028096;
                        else
                        if (GameCanvas.activePanel.rangeMin[0] < 184320)
                            GameCanvas.activePanel.rangeMin[0] = 184320;
                        if (GameCanvas.activePanel.rangeMin[1] > -184320)
                            GameCanvas.activePanel.rangeMin[1] = -184320;
                        else
                        if (GameCanvas.activePanel.rangeMin[1] < -1896448)
                            GameCanvas.activePanel.rangeMin[1] = -1896448;
                        // Snaps the panel onto the clamped goal and sets confirmFlag, so later
                        // calls take the else branch and only pin the sprite.
                        GameCanvas.activePanel.setPosition(GameCanvas.activePanel.rangeMin[0], GameCanvas.activePanel.rangeMin[1]);
                        GameCanvas.confirmFlag = true;
                    }
                } else
                {
                    // Once confirmed, the sprite sits two pixels right of and one below the
                    // panel's screen spot.
                    controller.setOrigin((GameCanvas.activePanel.posX >> 14) + GameCanvas.tableOffsetX + 2, -(GameCanvas.activePanel.posY >> 14) + 1);
                }
                break;
            }
            return;
        }
        // The category-512 object drives camZoom from GameCanvas.cameraStep. Steps 3 and 9 grow
        // it, steps 4 and 8 shrink it to no less than BALL_RADIUS, step 5 sets it from shotPower,
        // and step 10 counts timeLimit down toward step 11.
        if (category == 512) {
            switch (GameCanvas.cameraStep) {
            default:
                break;

            case 3: // '\003'
                GameCanvas.camZoom += 32768;
                break;

            case 4: // '\004'
                // timeUp picks the fast shrink of 1638400 (100.0) per call instead of 245760
                // (15.0).
                GameCanvas.camZoom -= GameCanvas.timeUp ? 1638400 : 245760;
                if (GameCanvas.camZoom < 36864)
                    GameCanvas.camZoom = 36864;
                break;

            case 5: // '\005'
                // For example, shotPower 1000 gives 30000 + 131072 = 161072.
                GameCanvas.camZoom = GameCanvas.shotPower * 30 + 131072;
                break;

            case 8: // '\b'
                GameCanvas.camZoom -= 40960;
                if (GameCanvas.camZoom < 36864)
                    GameCanvas.camZoom = 36864;
                break;

            case 9: // '\t'
                GameCanvas.camZoom += 40960;
                break;

            case 10: // '\n'
                // timeLimit falls by frameDelta on each update, and step 11 follows once it
                // reaches zero; neither step moves the view centre.
                GameCanvas.timeLimit -= GameCanvas.frameDelta;
                if (GameCanvas.timeLimit <= 0)
                    GameCanvas.cameraStep = 11;
                break;
            }
            if (GameCanvas.cameraStep != 10 && GameCanvas.cameraStep != 11)
            {
                int[] v0;
                // The aim direction from copyVec2(aimVector) is normalised and scaled by −camZoom,
                // which puts the view centre camZoom behind the cue ball. It is then mapped to
                // screen coordinates the same way as a ball's origin.
                GameCanvas.vecNormalize(v0 = GameCanvas.copyVec2(GameCanvas.aimVector));
                GameCanvas.vecScale(v0, -GameCanvas.camZoom);
                GameCanvas.centerX = (GameCanvas.cueBall.posX + v0[0] >> 14) + GameCanvas.tableOffsetX;
                GameCanvas.centerY = -(GameCanvas.cueBall.posY + v0[1] >> 14);
            }
        }
    }

    public final void moveTowardTarget() {
        // Drives a targeted ball into its target in two phases. Before sequence 1, each call
        // halves the gap, and sequence 1 starts once the target is null or within isTargetClose
        // range. In sequence 1, arrived is set when the animation's isLastStep reports true.
        if (controller.sequenceIndex == 1) {
            if (!arrived && controller.isLastStep()) {
                arrived = true;
                return;
            }
        } else {
            if (target == null || isTargetClose()) {
                controller.setSequence(1);
                return;
            }
            int deltaX = target.posX - posX;
            int deltaY = target.posY - posY;
            // Halving the gap: a target 40.0 away is 20.0 away after one call and 10.0 after two,
            // so the glide ends through the closeness check rather than by reaching zero.
            posX += deltaX >> 1;
            posY += deltaY >> 1;
        }
    }

    /**
     * True when the squared fixed-point distance is under 123904, which is 45056² >> 14, a
     * distance of 2.75 on the same scale as pairCost's 331776. target must be non-null. One
     * vecStack slot is borrowed and returned.
     */
    public final boolean isTargetClose() {
        int[] vec;
        vec = vecStack[++stackDepth];
        vec[0] = target.posX - posX;
        vec[1] = target.posY - posY;
        int distSq = GameCanvas.vecLengthSq(vec);
        stackDepth--;
        return distSq < 123904;
    }

    public ZoneCar(int category, AnimatedSprite controller1) {
        // Sets up arrays by category and prepends the object to that category's list. Category 256
        // and any unlisted value get no arrays and join no list; 512 gets only the range arrays.
        // When a sprite is supplied, type is taken from its frameCount.
        this.category = category;
        searchRange = 515328;
        switch (this.category) {
        case 1:
            velocity = GameCanvas.newVec2(0, 0);
            delta = new int[2];
            force = new int[2];
            rangeMin = new int[2];
            rangeMax = new int[2];
            next = ballList;
            ballList = this;
            // The shadow is built before controller and type are set on this ball, so its
            // controller is null and its type 0 until copyFrom refreshes it.
            pair = new ZoneCar(this);
            pair.next = shadowList;
            shadowList = pair;
            break;

        case 2:
            rangeMin = new int[2];
            next = pocketList;
            pocketList = this;
            break;

        case 8:
            rangeMin = new int[2];
            rangeMax = new int[2];
            extent = new int[2];
            velocity = GameCanvas.newVec2(0, 0);
            next = cushionList;
            cushionList = this;
            break;

        case 16:
            next = nodeList;
            nodeList = this;
            break;

        case 128:
            next = wallList;
            wallList = this;
            break;

        case 512:
            rangeMin = new int[2];
            rangeMax = new int[2];
            break;

        default:
            break;
        }
        if (controller1 != null) {
            controller = controller1;
            type = controller.frameCount;
        }
    }

    public ZoneCar(ZoneCar source) {
        // Builds a detached copy that joins no list. type, next, pair, dirty and couldJump are not
        // copied, and each array is taken through copyVec2 only where the source has one.
        controller = source.controller;
        parent = source.parent;
        arrived = source.arrived;
        level = source.level;
        category = source.category;
        posX = source.posX;
        posY = source.posY;
        targeted = source.targeted;
        cooldown = source.cooldown;
        reloadTime = source.reloadTime;
        spin = source.spin;
        target = source.target;
        searchRange = 515328;
        speed = source.speed;
        if (source.velocity != null)
            velocity = GameCanvas.copyVec2(source.velocity);
        if (source.delta != null)
            delta = GameCanvas.copyVec2(source.delta);
        if (source.force != null)
            force = GameCanvas.copyVec2(source.force);
        if (source.rangeMin != null)
            rangeMin = GameCanvas.copyVec2(source.rangeMin);
        if (source.rangeMax != null)
            rangeMax = GameCanvas.copyVec2(source.rangeMax);
        if (source.extent != null)
            extent = GameCanvas.copyVec2(source.extent);
    }

    public final void copyFrom(ZoneCar source) {
        // Overwrites this object's state from source in place. For balls it writes into the
        // existing velocity, delta and force arrays, so those must already exist. next, pair,
        // dirty, couldJump and the range and extent arrays are untouched.
        type = source.type;
        controller = source.controller;
        parent = source.parent;
        arrived = source.arrived;
        level = source.level;
        category = source.category;
        posX = source.posX;
        posY = source.posY;
        // category has just been taken from source, so the ball-only fields are copied only when
        // source is a ball.
        switch (category) {
        case 1:
            speed = source.speed;
            velocity[0] = source.velocity[0];
            velocity[1] = source.velocity[1];
            targeted = source.targeted;
            cooldown = source.cooldown;
            reloadTime = source.reloadTime;
            spin = source.spin;
            target = source.target;
            delta[0] = source.delta[0];
            delta[1] = source.delta[1];
            force[0] = source.force[0];
            force[1] = source.force[1];
            break;
        default:
            break;
        }
    }

    public final void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    public final void translate(int deltaX, int deltaY) {
        posX += deltaX;
        posY += deltaY;
    }

    public final void tickCooldown(int deltaTime) {
        // Computes delta, this step's displacement, as the unit velocity times speed times
        // deltaTime / 1024. For example, velocity (16384, 0), speed 32768 (2.0) and deltaTime 512
        // give delta (16384, 0), a move of 1.0. applyMotion adds delta later, so both must see the
        // same deltaTime.
        if (cooldown == 0) {
            delta[0] = (int) ((long) velocity[0] * speed >> 14) * deltaTime >> 10;
            delta[1] = (int) ((long) velocity[1] * speed >> 14) * deltaTime >> 10;
            return;
        }
        // When the cooldown ends inside this step, it is cleared with reloadTime and exactly one
        // follow-up runs: a pocket under the cue ball targets it; failing that, a ball within
        // BALL_RADIUS of the border stops; otherwise speed halves.
        if (cooldown <= deltaTime) {
            cooldown = 0;
            reloadTime = 0;
            for (ZoneCar iterator = pocketList; iterator != null; iterator = iterator.next) {
                // cooldown is 0 here, so costToLink only checks overlap. The test uses
                // GameCanvas.cueBall, not this object.
                if (costToLink(cooldown, GameCanvas.cueBall, iterator) == 0) {
                    GameCanvas.applyCollision(GameCanvas.cueBall, iterator);
                    setTarget(GameCanvas.cueBall, iterator);
                    targeted = true;
                    break;
                }
            }
            // These are the arena bounds from findPairs, and the ball counts as at the border
            // within BALL_RADIUS of one.
            if (!targeted && (posX - BALL_RADIUS <= 147456 || posX + BALL_RADIUS >= 1064960
                    || -posY - BALL_RADIUS <= 147456 || -posY + BALL_RADIUS >= 1933312)) {
                speed = 0;
                // Besides stopping, the ball is marked targeted, which keeps it out of later
                // contact searches.
                GameCanvas.applyCollision(GameCanvas.cueBall, wallList);
                targeted = true;
            } else if (!targeted) {
                GameCanvas.applyCollision(GameCanvas.cueBall, cornerList);
                speed >>= 1;
            }
        } else {
            cooldown -= deltaTime;
        }
        // While cooling down, including the step in which the cooldown expires, the ball covers a
        // third of its normal distance; the example above gives 5461 instead of 16384.
        delta[0] = (int) ((long) velocity[0] * speed >> 14) / 3 * deltaTime >> 10;
        delta[1] = (int) ((long) velocity[1] * speed >> 14) / 3 * deltaTime >> 10;
    }

    public final void applyMotion(int deltaTime) {
        // Moves by the delta prepared by tickCooldown, applies friction to speed, and lets force
        // decay and feed into velocity. deltaTime is in 1/1024 units, and scaledTime converts it
        // to 14-bit time, so 1024 becomes 16384 (1.0).
        posX += delta[0];
        posY += delta[1];
        int scaledTime = deltaTime << 14 >> 10;
        if (speed != 0) {
            // Friction removes 12.0 of speed per unit of time: at deltaTime 1024 a speed of 20.0
            // drops to 8.0. Anything under 1.0 stops the ball and also clears the pending delta.
            speed -= (int) (196608L * scaledTime >> 14);
            if (speed < FIXED_ONE) {
                speed = 0;
                delta[0] = 0;
                delta[1] = 0;
            }
        }
        if (force[0] != 0 || force[1] != 0) {
            int length;
            if ((length = GameCanvas.vecLength(force)) != 0) {
                int[] dir;
                dir = vecStack[++stackDepth];
                dir[0] = -force[0];
                dir[1] = -force[1];
                GameCanvas.vecDivide(dir, length);
                // The force shrinks toward zero by 150.0 per unit of time along its own direction,
                // and is cleared rather than flipped when the decay exceeds its length. For
                // example, a force of 200.0 becomes 50.0 at deltaTime 1024.
                int decay = (int) (2457600L * scaledTime >> 14);
                GameCanvas.vecScale(dir, decay);
                if (decay > length) {
                    force[0] = 0;
                    force[1] = 0;
                } else {
                    GameCanvas.vecAdd(force, dir);
                }
                stackDepth--;
            } else {
                force[0] = 0;
                force[1] = 0;
            }
            // The remaining force times the elapsed time is added to the full velocity vector, and
            // speed and unit direction are then split apart again. If speed comes out 0, velocity
            // stays the zero vector.
            int[] acc;
            acc = vecStack[++stackDepth];
            acc[0] = force[0];
            acc[1] = force[1];
            GameCanvas.vecScale(acc, scaledTime);
            GameCanvas.vecScale(velocity, speed);
            GameCanvas.vecAdd(velocity, acc);
            speed = GameCanvas.vecLength(velocity);
            if (speed != 0)
                GameCanvas.vecDivide(velocity, speed);
            stackDepth--;
        }
    }

    public final boolean hasMotion() {
        return speed != 0 || force[0] != 0 || force[1] != 0;
    }

    public static final void tickAll(int deltaTime) {
        // Runs one whole simulate step over the real balls.
        simulate(ballList, deltaTime);
    }

    public static final void resetPairs() {
        // Empties the pair queue and sets activeMask to all bits, so the next findPairs tests each
        // object against every later one; resetCounter −1 turns the overflow countdown off.
        activeMask = -1;
        pairCount = 0;
        resetCounter = -1;
    }

    /**
     * 主物理循环，逐对处理碰撞，直到时间用尽或没有碰撞对。
     */
    public static final void simulate(ZoneCar head, int timeStep) {
        // remainingTime falls by the time of each handled contact until it is used up, or until no
        // queued contact lies within it.
        int remainingTime = timeStep;
        resetPairs();
        while (remainingTime > 0) {
            // Dirty objects get their delta for remainingTime here. After a reset every object is
            // searched; otherwise only those in activeMask are, and earlier queued pairs carry
            // over.
            findPairs(head, remainingTime, true, true, true);
            int timeElapsed = distances[0];
            pairFirst = pairStack[0][0];
            pairSecond = pairStack[0][1];
            // The front pair is used only when its time fits in what is left; a contact exactly at
            // the end of the step still counts.
            boolean obstacleCollision = pairCount > 0 && timeElapsed <= remainingTime;
            for (ZoneCar car = head; car != null; car = car.next) {
                if (obstacleCollision) {
                    car.tickCooldown(timeElapsed);
                    car.applyMotion(timeElapsed);
                } else {
                    car.applyMotion(remainingTime);
                    car.update();
                }
                // Marking each object dirty makes the next findPairs recompute its delta for the
                // new remaining time.
                car.dirty = true;
            }

            if (!obstacleCollision)
                break;
            // applyCollision runs before the response, while both objects still hold their
            // velocities from before the contact.
            GameCanvas.applyCollision(pairFirst, pairSecond);
            switch (pairSecond.category) {
            case 1: // '\001'
                resolveCollision(pairFirst, pairSecond);
                break;

            case 2: // '\002'
                setTarget(pairFirst, pairSecond);
                break;

            case 8: // '\b'
                dampen(pairFirst, pairSecond);
                break;

            case 16: // '\020'
                steer(pairFirst, pairSecond);
                break;

            case 32: // ' '
                dampen(pairFirst, pairSecond);
                break;

            case 64: // '@'
                dampen(pairFirst, pairSecond);
                break;

            default:
                break;
            }
            // After insertPair has overflowed, resetCounter counts handled contacts down from
            // MAX_PAIRS. At zero the queue is dropped, and the next search is a full one, since an
            // overflowing queue discards late pairs.
            if (resetCounter != -1 && --resetCounter == 0) {
                resetPairs();
                remainingTime -= timeElapsed;
                continue;
            }
            // Only the objects just struck are searched next time, by their type bits; the second
            // counts only when it is a ball.
            activeMask = 1 << pairStack[0][0].type;
            if (pairStack[0][1].category == 1)
                activeMask |= 1 << pairStack[0][1].type;
            ZoneCar handledFirst = pairStack[0][0];
            ZoneCar handledSecond = pairStack[0][1];
            int readIndex = 0;
            int oldCount = pairCount;
            int writeIndex = 0;
            // 删除已处理的对以及与刚碰撞对象相关的对，其余的前移并扣除已用时间
            while (writeIndex < oldCount) {
                // readIndex is raised before each test, so slot 0, the pair just handled, is never
                // copied. For example, times [10, 25, 40] with timeElapsed 10, where slot 1
                // involves a struck ball, leave [30] and a pairCount of 1.
                readIndex++;
                while (readIndex < oldCount && (pairStack[readIndex][1] == handledFirst
                        || handledSecond.category == 1 && (pairStack[readIndex][0] == handledSecond
                        || pairStack[readIndex][1] == handledSecond))) {
                    readIndex++;
                    pairCount--;
                }
                if (readIndex != oldCount) {
                    distances[writeIndex] = distances[readIndex] - timeElapsed;
                    pairStack[writeIndex][0] = pairStack[readIndex][0];
                    pairStack[writeIndex][1] = pairStack[readIndex][1];
                    writeIndex++;
                    continue;
                }
                for (; writeIndex < oldCount; writeIndex++)
                    distances[writeIndex] = Integer.MAX_VALUE;
                break;
            }
            // This final decrement removes the handled pair from slot 0.
            pairCount--;
            remainingTime -= timeElapsed;
        }
    }

    /** 根据对象的运动方向和位置，计算需要检查的区域掩码 */
    public static final void computeZoneMask(ZoneCar actor) {
        // Starts with all 24 zone bits set and clears those the ball cannot reach, based on the
        // sign of each velocity component and where its BALL_RADIUS box lies against edge
        // positions. findPairs reads bits 0–11 for fixedObstacles and bits 12–23 for edges.
        zoneMask = 16777215;
        int xMax = actor.posX + BALL_RADIUS;
        int xMin = actor.posX - BALL_RADIUS;
        int yMax = actor.posY + BALL_RADIUS;
        int yMin = actor.posY - BALL_RADIUS;
        // Moving in −x picks between two masks by whether the right side of the box has reached
        // edges[1].posX; otherwise the left side is compared against edges[0].posX.
        if (actor.velocity[0] < 0)
            zoneMask &= xMax >= edges[1].posX ? 16776831 : 16260728;
        else
            zoneMask &= xMin <= edges[0].posX ? 16774143 : 517063;
        // Moving in −y compares the box top with edges[4], then edges[3] and edges[2]; otherwise
        // the box bottom is compared with edges[3], edges[4] and edges[5]. The first match picks
        // the mask.
        if (actor.velocity[1] < 0) {
            if (yMax < edges[4].posY)
                zoneMask &= 0x1e070c;
            else if (yMax < edges[3].posY)
                zoneMask &= 0x3f071e;
            else if (yMax < edges[2].posY)
                zoneMask &= 0x7f8f9e;
            else
                zoneMask &= 0xffffbf;
        } else if (yMin > edges[3].posY)
            zoneMask &= 0x8078e1;
        else if (yMin > edges[4].posY)
            zoneMask &= 0xc0f8f3;
        else if (yMin > edges[5].posY)
            zoneMask &= 0xe1fdf3;
        else
            zoneMask &= 0xfffdff;
    }


    /**
     * Insert the supplied pair in the compound pairs list,
     * pruning items that would not fit.
     */
    public static final void insertPair(int timeStep, ZoneCar candidate1, ZoneCar candidate2)
    {
        // Keeps distances ascending by insertion: later entries shift up one slot until an equal
        // or earlier one is met, so a new pair goes after existing pairs with the same time. For
        // example, [5, 9, 20] plus 9 becomes [5, 9, 9, 20], with the new pair third.
        int i = pairCount - 1;
        /*
         * when the array is full, a pair later than the last one
         * is dropped right away; otherwise the last one falls off.
         */
        if (pairCount == MAX_PAIRS)
        {
            // The first overflow starts resetCounter; later overflows leave a running countdown
            // alone.
            if (resetCounter == -1)
                resetCounter = MAX_PAIRS;
            if (timeStep >= distances[i])
                return;
            // Starting one slot lower lets the shift overwrite the last entry, which is lost.
            i--;
        }
        for (; i >= 0; i--) {
            if (timeStep < distances[i])
            {
                // Shift up while we look for an appropriate place to insert.
                distances[i + 1] = distances[i];
                pairStack[i + 1][0] = pairStack[i][0];
                pairStack[i + 1][1] = pairStack[i][1];
            } else {
                break;
            }
        }
        i++;
        // i is now the dst index for the new element.
        distances[i] = timeStep;
        pairStack[i][0] = candidate1;
        pairStack[i][1] = candidate2;
        // At full capacity the count stays at MAX_PAIRS.
        if (pairCount < MAX_PAIRS)
            pairCount++;
    }

    /**
     * 搜索最早的碰撞，返回其时间（没有则为 Integer.MAX_VALUE）。
     * queueAllPairs 为 true 时，每个找到的碰撞对都插入碰撞对列表，并只检查 activeMask 中的对象；
     * 为 false 时，一旦找到时间为 0 的碰撞立即返回。
     */
    public static final int findPairs(ZoneCar head, int timeStep, boolean updateVectors,
                                      boolean movingOnly, boolean queueAllPairs) {
        // Returns the earliest contact time within timeStep, in the same 1/1024 units, and leaves
        // that pair in pairFirst and pairSecond; in queue mode each object's earliest contact is
        // also queued. movingOnly false lets pocket, cushion and edge tests be skipped, but it
        // turns true for the rest of the call once an object's ball tests end with no candidate so
        // far.
        int staticRange = searchRange;
        int pairRange = searchRange;
        // Best time so far. In queue mode it is reset after each object's candidate is queued, so
        // it then holds that one object's best.
        int lastCandidateTime = Integer.MAX_VALUE;
        // Shifted once per object, so the k-th object of the list owns bit k+1 of blockedMask.
        int nextMask = 1;

        // GameCanvas.probeStep flags the shadow it probes with couldJump: that shadow moves by its
        // velocity over the step, while the others rest.
        for (ZoneCar probe = head; probe != null; probe = probe.next) {
            if (probe.couldJump != 0) {
                probe.delta[0] = probe.velocity[0];
                probe.delta[1] = probe.velocity[1];
            }
        }

        for (ZoneCar iterator1 = head; iterator1 != null; iterator1 = iterator1.next) {
            nextMask <<= 1;
            if (updateVectors && iterator1.dirty) {
                iterator1.tickCooldown(timeStep);
                iterator1.dirty = false;
            }
            // save off any potential candidate immediately
            if (queueAllPairs && lastCandidateTime != Integer.MAX_VALUE) {
                // Each object's best contact is queued at the start of the next object's turn, and
                // the last one after the loop, so at most one pair per object enters the queue per
                // call.
                insertPair(lastCandidateTime, pairFirst, pairSecond);
                lastCandidateTime = Integer.MAX_VALUE;
            }
            // In queue mode, only objects whose type bit is in activeMask are searched as the
            // first member of a pair.
            if (queueAllPairs && (activeMask & 1 << iterator1.type) == 0)
                continue;
            // A targeted object takes no part in contacts, but counts as busy until it has
            // arrived.
            if (iterator1.targeted) {
                if (!iterator1.arrived) {
                    blockedMask |= nextMask;
                }
                continue;
            }
            if (iterator1.cooldown > 0) {
                blockedMask |= nextMask;
                continue;
            }
            // Counts as moving for speed, for a force without speed, or for a couldJump probe.
            boolean speedNotZero = iterator1.speed != 0 || iterator1.force[0] != 0 || iterator1.force[1] != 0;
            speedNotZero |= iterator1.couldJump != 0;
            if (speedNotZero)
                blockedMask |= nextMask;
            // The swept box spans the start and end of this step's move: posX 100.0 with delta
            // −3.0 gives minX 97.0 and maxX 100.0.
            int maxX = iterator1.delta[0] <= 0 ? iterator1.posX : iterator1.posX + iterator1.delta[0];
            int minX = iterator1.delta[0] <= 0 ? iterator1.posX + iterator1.delta[0] : iterator1.posX;
            int maxY = iterator1.delta[1] <= 0 ? iterator1.posY : iterator1.posY + iterator1.delta[1];
            int minY = iterator1.delta[1] <= 0 ? iterator1.posY + iterator1.delta[1] : iterator1.posY;
            // After a reset, or outside queue mode, each unordered pair is tried once by starting
            // at the next object. Otherwise every object is a candidate partner, and a pair of two
            // active objects is tried only from the one with the greater type.
            for (ZoneCar iterator2 = queueAllPairs && activeMask != -1 ?
                    head : iterator1.next; iterator2 != null; iterator2 = iterator2.next) {
                if (queueAllPairs && activeMask != -1 && iterator1.type <= iterator2.type
                        && (activeMask & 1 << iterator2.type) != 0)
                    continue;
                if (updateVectors && iterator2.dirty) {
                    iterator2.tickCooldown(timeStep);
                    iterator2.dirty = false;
                }
                // Skips partners that are targeted, cooling down, or the same object, and skips
                // pairs where both are at rest.
                if (iterator2.targeted || iterator2 == iterator1 ||
                        iterator2.cooldown > 0 || iterator2.speed == 0 && iterator2.couldJump == 0 &&
                        iterator2.force[0] == 0 && iterator2.force[1] == 0 && !speedNotZero)
                    continue;
                // capped range check for car / car collision
                if (GameCanvas.rangeCulling && ((iterator1.posY - iterator2.posY >= 0 ? iterator1.posY - iterator2.posY : -
                                       (iterator1.posY - iterator2.posY)) > pairRange ||
                        (iterator1.posX - iterator2.posX >= 0 ? iterator1.posX - iterator2.posX : -
                                       (iterator1.posX - iterator2.posX)) > pairRange))
                    continue;
                int otherMaxX = iterator2.delta[0] <= 0 ? iterator2.posX : iterator2.posX + iterator2.delta[0];
                int otherMinX = iterator2.delta[0] <= 0 ? iterator2.posX + iterator2.delta[0] : iterator2.posX;
                int otherMaxY = iterator2.delta[1] <= 0 ? iterator2.posY : iterator2.posY + iterator2.delta[1];
                int otherMinY = iterator2.delta[1] <= 0 ? iterator2.posY + iterator2.delta[1] : iterator2.posY;
                int collisionTime;
                // The two swept boxes, each grown by BALL_RADIUS, must overlap before pairCost
                // runs the exact test.
                if (maxX + BALL_RADIUS >= otherMinX - BALL_RADIUS && otherMaxX + BALL_RADIUS >= minX - BALL_RADIUS
                        && maxY + BALL_RADIUS >= otherMinY - BALL_RADIUS && otherMaxY + BALL_RADIUS >= minY - BALL_RADIUS
                        && (collisionTime = pairCost(timeStep, iterator1, iterator2)) < Integer.MAX_VALUE) {
                    if (collisionTime < lastCandidateTime) {
                        lastCandidateTime = collisionTime;
                        pairFirst = iterator1;
                        pairSecond = iterator2;
                    }
                    // With queueAllPairs false the search stops at the first contact at time 0, since
                    // nothing can come earlier.
                    if (lastCandidateTime == 0 && !queueAllPairs) {
                        return lastCandidateTime;
                    }
                }
            }
            if (lastCandidateTime == Integer.MAX_VALUE)
                movingOnly = true;
            // Pockets, cushions and edges are tested only for moving objects. With edgeCulling on,
            // they are also tested only within staticRange of x 147456 or 1064960, or of −y 147456
            // or 1933312.
            if (speedNotZero && movingOnly && (!GameCanvas.edgeCulling
                    || -iterator1.posY <= 147456 + staticRange
                    || -iterator1.posY >= 1933312 - staticRange
                    || iterator1.posX <= 147456 + staticRange
                    || iterator1.posX >= 1064960 - staticRange)) {
                for (ZoneCar iterator2 = pocketList; iterator2 != null; iterator2 = iterator2.next) {
                    int collisionTime;
                    // Each pocket is boxed by 81920 (5.0) around its position, the same radius
                    // whose square is 409600 in costToLink.
                    if ((!GameCanvas.rangeCulling || (iterator1.posY - iterator2.posY >= 0 ? iterator1.posY - iterator2.posY : -
                                       (iterator1.posY - iterator2.posY)) <= staticRange && (iterator1.posX - iterator2.posX >= 0 ? iterator1.posX - iterator2.posX : -
                                               (iterator1.posX - iterator2.posX)) <= staticRange)
                            && maxX + BALL_RADIUS >= iterator2.posX - 81920
                            && iterator2.posX + 81920 >= minX - BALL_RADIUS
                            && maxY + BALL_RADIUS >= iterator2.posY - 81920
                            && iterator2.posY + 81920 >= minY - BALL_RADIUS
                            && (collisionTime = costToLink(timeStep, iterator1, iterator2)) < Integer.MAX_VALUE) {
                        if (collisionTime < lastCandidateTime) {
                            lastCandidateTime = collisionTime;
                            pairFirst = iterator1;
                            pairSecond = iterator2;
                        }
                        if (lastCandidateTime == 0 && !queueAllPairs)
                            return lastCandidateTime;
                    }
                }
                // The zone bits cut down which cushions and edges are tried for this object.
                computeZoneMask(iterator1);
                // 前 6 个区域各含 3 个障碍物，之后每个区域 1 个
                int zoneBit = -1;
                for (int index = 0; index < 24; index++) {
                    // Slots 0–2 read bit 0 and slots 15–17 read bit 5; from slot 18 the bit rises
                    // every slot, reaching bit 11 at slot 23.
                    if (zoneBit >= 6 || index % 3 == 0)
                        zoneBit++;
                    if ((zoneMask & 1 << zoneBit) == 0)
                        continue;
                    ZoneCar cushion = fixedObstacles[index];
                    // With rangeCulling, a cushion passes when both its ends are within
                    // staticRange on y, or both are within it on x.
                    if (!GameCanvas.rangeCulling || (iterator1.posY - cushion.rangeMin[1] >= 0 ?
                                iterator1.posY - cushion.rangeMin[1] : -(iterator1.posY - cushion.rangeMin[1])) <= staticRange
                            && (iterator1.posY - cushion.rangeMax[1] >= 0 ?
                                iterator1.posY - cushion.rangeMax[1] : -(iterator1.posY - cushion.rangeMax[1])) <= staticRange
                            || (iterator1.posX - cushion.rangeMin[0] >= 0 ?
                                iterator1.posX - cushion.rangeMin[0] : -(iterator1.posX - cushion.rangeMin[0])) <= staticRange
                            && (iterator1.posX - cushion.rangeMax[0] >= 0 ?
                                iterator1.posX - cushion.rangeMax[0] : -(iterator1.posX - cushion.rangeMax[0])) <= staticRange) {
                        // The ends may be stored either way round, so the box is rebuilt from each
                        // axis's min and max; only the ball's side is grown by BALL_RADIUS.
                        int obstacleMaxX = cushion.rangeMin[0] <= cushion.rangeMax[0] ?
                                 cushion.rangeMax[0] : cushion.rangeMin[0];
                        int obstacleMinX = cushion.rangeMin[0] <= cushion.rangeMax[0] ?
                                 cushion.rangeMin[0] : cushion.rangeMax[0];
                        int obstacleMaxY = cushion.rangeMin[1] <= cushion.rangeMax[1] ?
                                 cushion.rangeMax[1] : cushion.rangeMin[1];
                        int obstacleMinY = cushion.rangeMin[1] <= cushion.rangeMax[1] ?
                                 cushion.rangeMin[1] : cushion.rangeMax[1];
                        int collisionTime;
                        if (maxX + BALL_RADIUS >= obstacleMinX && obstacleMaxX >= minX - BALL_RADIUS
                                && maxY + BALL_RADIUS >= obstacleMinY && obstacleMaxY >= minY - BALL_RADIUS
                                && (collisionTime = costToFixed(timeStep, iterator1, cushion)) < Integer.MAX_VALUE) {
                            if (collisionTime < lastCandidateTime) {
                                lastCandidateTime = collisionTime;
                                pairFirst = iterator1;
                                pairSecond = cushion;
                            }
                            if (lastCandidateTime == 0 && !queueAllPairs)
                                return lastCandidateTime;
                        }
                    }
                }
                // Edges sit on zone bits 12–23, one bit per entry of edges.
                int edgeIndex = 0;
                int edgeBit = 12;
                while (edgeIndex < 12) {
                    if ((zoneMask & 1 << edgeBit) != 0) {
                        ZoneCar node = edges[edgeIndex];
                        int collisionTime;
                        if ((!GameCanvas.rangeCulling || (iterator1.posY - node.posY >= 0 ?
                                    iterator1.posY - node.posY : -(iterator1.posY - node.posY)) <= staticRange
                                && (iterator1.posX - node.posX >= 0 ?
                                    iterator1.posX - node.posX : -(iterator1.posX - node.posX)) <= staticRange)
                                && maxX + BALL_RADIUS >= node.posX && node.posX >= minX - BALL_RADIUS
                                && maxY + BALL_RADIUS >= node.posY && node.posY >= minY - BALL_RADIUS
                                && (collisionTime = costToEdge(timeStep, iterator1, node)) < Integer.MAX_VALUE) {
                            if (collisionTime < lastCandidateTime) {
                                lastCandidateTime = collisionTime;
                                pairFirst = iterator1;
                                pairSecond = node;
                            }
                            if (lastCandidateTime == 0 && !queueAllPairs)
                                return lastCandidateTime;
                        }
                    }
                    edgeIndex++;
                    edgeBit++;
                }
            }
        }

        // The last object's candidate is queued here, since no later turn would do it.
        if (queueAllPairs && lastCandidateTime != Integer.MAX_VALUE)
            insertPair(lastCandidateTime, pairFirst, pairSecond);
        return lastCandidateTime;
    }

    /**
     * 检查两个球之间的碰撞时间；timeStep 为 0 时只检查是否已经相交。
     */
    public static final int pairCost(int timeStep, ZoneCar o1,
                                     ZoneCar o2) {
        // Returns the time within timeStep at which the centres come 2 × BALL_RADIUS apart as each
        // ball moves by its delta, or Integer.MAX_VALUE. pushed counts the vecStack slots
        // borrowed, so one subtraction returns them all.
        int timeToCollision = Integer.MAX_VALUE;
        int pushed = 0;
        pushed++;
        int[] distanceVector = vecStack[++stackDepth];
        distanceVector[0] = o2.posX - o1.posX;
        distanceVector[1] = o2.posY - o1.posY;
        int distance = GameCanvas.vecLengthSq(distanceVector);

        // 331776 is (2 × BALL_RADIUS)² in 14-bit fixed point, 73728² >> 14, so both balls act as
        // circles of radius BALL_RADIUS.
        if (timeStep == 0) {
            // Check if we are already colliding.
            if (distance < 331776)
                timeToCollision = 0;
        } else {
            pushed++;
            int[] relativeVelocity = vecStack[++stackDepth];
            // relativeVelocity is o1's step as seen from o2; a positive dot with the o1-to-o2
            // vector means the balls are closing.
            relativeVelocity[0] = o1.delta[0];
            relativeVelocity[1] = o1.delta[1];
            GameCanvas.vecSub(relativeVelocity, o2.delta);
            if (GameCanvas.vecDot(distanceVector, relativeVelocity) > 0) {
                int relVelDot = GameCanvas.vecLengthSq(relativeVelocity);
                if (GameCanvas.vecDot(relativeVelocity, distanceVector) > 0) {
                    pushed++;
                    int[] u = vecStack[++stackDepth];
                    u[0] = relativeVelocity[0];
                    u[1] = relativeVelocity[1];
                    int relVelMag = GameCanvas.sqrtFixed(relVelDot);
                    GameCanvas.vecDivide(u, relVelMag);
                    // dist is the separation projected on the direction of travel, and offsetSq is
                    // the squared miss distance; contact comes after travelling dist − sqrt(331776
                    // − offsetSq).
                    int dist = GameCanvas.vecDot(u, distanceVector);
                    int offsetSq = distance - (int) ((long) dist * dist >> 14);
                    if (offsetSq <= 331776) {
                        int along = dist - GameCanvas.sqrtFixed(331776 - offsetSq);
                        if (along <= relVelMag) {
                            // For example, balls 8.0 apart (131072) closing head-on by 6.0 (98304)
                            // in a step of 1024, taking sqrtFixed(331776) as 73728: along is
                            // 57344, the fraction 57344/98304 is 9557 in 14-bit, and the time is
                            // 1024 × 9557 >> 14 = 597.
                            timeToCollision = timeStep * (int) (((long) along << 28) / relVelMag >> 14) >> 14;
                            // A negative along means the balls already overlap, and 1 is returned
                            // instead.
                            if (timeToCollision < 0)
                                timeToCollision = 1;
                        }
                    }
                }
            }
        }

        stackDepth -= pushed;
        return timeToCollision;
    }

    /**
     * 计算球撞上一条线段（起点、终点及法线）的时间。
     */
    public static final int costToSegment(int timeStep, ZoneCar car,
                                          int[] edgeStart, int[] edgeEnd, int[] normal)
    {
        // Returns when the ball, moving by delta, first touches the segment from edgeStart to
        // edgeEnd that has the given normal, or Integer.MAX_VALUE.
        int nextCollisionTime = Integer.MAX_VALUE;
        int pushed = 0;
        pushed++;
        int[] unitNormal = vecStack[++stackDepth];
        unitNormal[0] = normal[0];
        unitNormal[1] = normal[1];
        pushed++;
        int[] motion = vecStack[++stackDepth];
        motion[0] = car.delta[0];
        motion[1] = car.delta[1];
        int dot;
        // normal should be unit length. A positive dot means the ball moves along it, and only then
        // can it reach the segment.
        if ((dot = GameCanvas.vecDot(unitNormal, motion)) > 0) {
            pushed++;
            int[] distanceVector = vecStack[++stackDepth];
            distanceVector[0] = edgeStart[0] - car.posX;
            distanceVector[1] = edgeStart[1] - car.posY;
            int projectedDistance;
            int fraction;
            // projectedDistance is the gap to the segment's line minus the ball radius. It
            // must be smaller than this step's movement along the normal, and fraction is their
            // ratio as a 14-bit fraction from 0 up to 1.
            if ((projectedDistance = GameCanvas.vecDot(unitNormal, distanceVector) - BALL_RADIUS) < dot
                    && (fraction = (int) (((long) projectedDistance << 28) / dot >> 14)) >= 0) {
                // For example, with normal (0, 16384), the ball at y 0 and edgeStart at y 102400
                // (6.25), projectedDistance is 65536 (4.0). A delta of 131072 (8.0) along y gives
                // dot 131072 and fraction 8192 (0.5), so at timeStep 1024 the time is 512.
                GameCanvas.vecScale(motion, fraction);
                pushed++;
                int[] nextPosition = vecStack[++stackDepth];
                nextPosition[0] = car.posX + motion[0];
                nextPosition[1] = car.posY + motion[1];
                // Adding normal × BALL_RADIUS to the ball centre at contact gives the contact point on
                // the line.
                GameCanvas.vecScale(unitNormal, BALL_RADIUS);
                GameCanvas.vecAdd(nextPosition, unitNormal);
                // The contact point must be strictly inside the segment's span on x or on y. For a
                // horizontal segment the y span is empty, so the x test decides.
                if ((edgeStart[0] >= edgeEnd[0] ? (edgeEnd[0] <
                            nextPosition[0] && nextPosition[0] < edgeStart[0]) :
                        (edgeStart[0] < nextPosition[0] && nextPosition[0] < edgeEnd[0])) ||
                        (edgeStart[1] >= edgeEnd[1] ? (edgeEnd[1] < nextPosition[1] &&
                            nextPosition[1] < edgeStart[1]) : (edgeStart[1] <
                                nextPosition[1] && nextPosition[1] < edgeEnd[1]))) {
                    nextCollisionTime = timeStep * fraction >> 14;
                    if (nextCollisionTime < 0)
                        nextCollisionTime = 1;
                }
            }
        }
        stackDepth -= pushed;
        return nextCollisionTime;
    }

    public static final int segmentDistance(int startPoint [], int endPoint [], int u[],
                                            int timeStep, int dist, int maxDist) {
        // Returns when a point moving by u from startPoint comes within sqrt(maxDist) of endPoint,
        // or Integer.MAX_VALUE. This first line overwrites endPoint with its offset from
        // startPoint, so callers pass a copy, as costToEdge does.
        GameCanvas.vecSub(endPoint, startPoint);
        int distSq = GameCanvas.vecLengthSq(u);
        int distToEndPointSq;
        // Quick reject when the squared distance minus maxDist exceeds the squared step length.
        if ((distToEndPointSq = GameCanvas.vecLengthSq(endPoint)) - maxDist > distSq) {
            return Integer.MAX_VALUE;
        }
        // The rest mirrors pairCost: the offset is projected on the unit direction q, and the
        // result is rejected if the point is behind, if the miss distance exceeds the radius, or
        // if the contact lies beyond this step.
        int[] q = vecStack[++stackDepth];
        q[0] = u[0];
        q[1] = u[1];
        int magQ = GameCanvas.sqrtFixed(distSq);
        GameCanvas.vecDivide(q, magQ);
        int qDotE = GameCanvas.vecDot(q, endPoint);
        stackDepth--;
        if (qDotE < 0) {
            /* 'behind' end point */
            return Integer.MAX_VALUE;
        }
        int distSqClosestApproach;
        if ((distSqClosestApproach = distToEndPointSq - (int) ((long) qDotE * qDotE >> 14)) > maxDist) {
            return Integer.MAX_VALUE;
        }
        int distOfClosestApproach;
        if ((distOfClosestApproach = qDotE - GameCanvas.sqrtFixed(maxDist - distSqClosestApproach)) > magQ) {
            return Integer.MAX_VALUE;
        }
        int result = timeStep * (int) (((long) distOfClosestApproach << 28) / magQ >> 14) >> 14;
        if (result < 0)
            result = 1;
        return result;
    }

    /**
     * 计算球与袋口接触的时间；timeStep 为 0 时只检查是否已经相交。
     */
    public static final int costToLink(int timeStep, ZoneCar car,
                                       ZoneCar pocket) {
        // Uses the same closest-approach steps as segmentDistance, with the pocket centre as the
        // target point.
        int collisionTime = Integer.MAX_VALUE;
        int pushed = 0;
        pushed++;
        int[] distanceVector = vecStack[++stackDepth];
        distanceVector[0] = pocket.posX - car.posX;
        distanceVector[1] = pocket.posY - car.posY;
        int distanceMag = GameCanvas.vecLengthSq(distanceVector);

        // 409600 is 81920² >> 14, a contact radius of 5.0. Only car.delta is used, so the pocket is
        // taken as stationary.
        if (timeStep == 0) {
            // Check if we are already colliding.
            if (distanceMag < 409600)
                collisionTime = 0;
        } else {
            int[] u;
            // u is the ball's own delta array; it is copied into qVec before normalising, so delta
            // is left as it is.
            int deltaLengthSq = GameCanvas.vecLengthSq(u = car.delta);
            if (distanceMag - 409600 <= deltaLengthSq) {
                pushed++;
                int[] qVec = vecStack[++stackDepth];
                qVec[0] = u[0];
                qVec[1] = u[1];
                int magQ = GameCanvas.sqrtFixed(deltaLengthSq);
                GameCanvas.vecDivide(qVec, magQ);
                int qDotE;
                int distSqClosestApproach;
                int distOfClosestApproach;
                // collisionTime is assigned only when all earlier tests pass, and otherwise stays
                // Integer.MAX_VALUE; a negative time, meaning the ball is already inside, becomes
                // 1.
                if ((qDotE = GameCanvas.vecDot(qVec, distanceVector)) > 0
                        && (distSqClosestApproach = distanceMag - (int) ((long) qDotE * qDotE >> 14)) <= 409600
                        && (distOfClosestApproach = qDotE - GameCanvas.sqrtFixed(409600 - distSqClosestApproach)) <= magQ
                        && (collisionTime = timeStep * (int) (((long) distOfClosestApproach << 28) / magQ >> 14) >> 14) < 0) {
                    collisionTime = 1;
                }
            }
        }

        stackDepth -= pushed;
        return collisionTime;
    }

    /**
     * 解决两个球之间的碰撞，沿连线交换速度分量。
     */
    public static final void resolveCollision(ZoneCar car1, ZoneCar car2) {
        // Equal-mass contact: both velocities become full vectors, the closing speed along the
        // unit line from car1 to car2 moves from car1 to car2, and speed and direction are split
        // again. A ball at (2.0, 0) striking a resting one head-on stops and passes on (2.0, 0);
        // single player keeps 15360/16384 of each, leaving 1.875.
        int[] impulse;
        int[] relativePosition;
        impulse = vecStack[++stackDepth];
        relativePosition = vecStack[++stackDepth];
        GameCanvas.vecScale(car1.velocity, car1.speed);
        GameCanvas.vecScale(car2.velocity, car2.speed);
        int[] v1 = car1.velocity;
        int[] v2 = car2.velocity;
        relativePosition[0] = car2.posX - car1.posX;
        relativePosition[1] = car2.posY - car1.posY;
        GameCanvas.vecNormalize(relativePosition);
        // Only the components along the line between the centres change; the sideways parts stay
        // with each ball.
        int magnitude = GameCanvas.vecDot(relativePosition, v1) - GameCanvas.vecDot(relativePosition, v2);
        impulse[0] = relativePosition[0];
        impulse[1] = relativePosition[1];
        GameCanvas.vecScale(impulse, magnitude);
        GameCanvas.vecSub(v1, impulse);
        GameCanvas.vecAdd(v2, impulse);
        if (GameCanvas.isSinglePlayer) {
            GameCanvas.vecScale(v1, 15360);
            GameCanvas.vecScale(v2, 15360);
        }
        car1.speed = GameCanvas.vecLength(v1);
        if (car1.speed != 0)
            GameCanvas.vecDivide(v1, car1.speed);
        car2.speed = GameCanvas.vecLength(v2);
        if (car2.speed != 0)
            GameCanvas.vecDivide(v2, car2.speed);
        stackDepth -= 2;
    }

    /**
     * 让球朝目标移动并标记为已锁定目标。
     */
    public static final void setTarget(ZoneCar aiCar,
                                       ZoneCar target) {
        // Aims the ball at the target with a speed proportional to distance; 5734/16384 is about
        // 0.35, so a target 10.0 away gives a speed near 3.5. Any pending force is dropped, and
        // targeted removes the ball from later contact searches.
        aiCar.velocity[0] = (int) ((target.posX - aiCar.posX) * 5734L >> 14);
        aiCar.velocity[1] = (int) ((target.posY - aiCar.posY) * 5734L >> 14);
        aiCar.speed = GameCanvas.vecLength(aiCar.velocity);
        if (aiCar.speed != 0)
            GameCanvas.vecDivide(aiCar.velocity, aiCar.speed);
        aiCar.force[0] = 0;
        aiCar.force[1] = 0;
        aiCar.target = target;
        aiCar.targeted = true;
    }

    public static final int costToFixed(int timeStep, ZoneCar car, ZoneCar obstacle) {
        // A cushion is the segment from rangeMin to rangeMax, with extent as its normal.
        return costToSegment(timeStep, car, obstacle.rangeMin, obstacle.rangeMax,
                obstacle.extent);
    }

    public static final int costToEdge(int timeStep, ZoneCar agent, ZoneCar
                                       roadEdge) {
        int[] pos;
        int[] edge;

        // Both positions go into scratch vectors because segmentDistance overwrites its endPoint
        // argument; this leaves the edge node's own position unchanged.
        pos = vecStack[++stackDepth];
        edge = vecStack[++stackDepth];

        pos[0] = agent.posX;
        pos[1] = agent.posY;
        edge[0] = roadEdge.posX;
        edge[1] = roadEdge.posY;

        // 82944 is WALL_THICKNESS² in 14-bit fixed point, 36864² >> 14. An edge is a point, hit
        // when the ball centre comes within BALL_RADIUS.
        int collisionTime = segmentDistance(pos, edge, agent.delta, timeStep, BALL_RADIUS, 82944);
        stackDepth--;
        stackDepth--;
        return collisionTime;
    }

    /**
    Reflects the entrant off the obstacle's surface, reducing the speed
    and adding the stored spin as a sideways component.
    */
    public static final void dampen( ZoneCar o1, ZoneCar o2 )
    {
    	// extent is used as the unit normal, and q is the velocity component along it, positive
    	// when moving into the surface. The factor 1 − q/(2·speed) therefore runs from 1 for a
    	// glancing hit to 0.5 head-on. For example, speed 4.0 straight in gives q 4.0 and
    	// magnitude 8192, which halves the reflected speed.
    	if( o1.speed != 0 )
    	{
    		int[] dirn = vecStack[ ++stackDepth ];
    		int[] vab = vecStack[ ++stackDepth ];

    			GameCanvas.vecScale( o1.velocity, o1.speed );
    			int[] v1 = o1.velocity;
    			int[] v2 = o2.velocity;
    			dirn[0] = v2[0];
    			dirn[1] = v2[1];
    			vab[0] = o2.extent[0];
    			vab[1] = o2.extent[1];
    			int q = GameCanvas.vecDot( v1, vab );

    			int magnitude = FIXED_ONE - (int) ((int) (((long) q << 28) / o1.speed >> 14) * 8192L >> 14);
    			// Subtracting twice q along the normal mirrors v1 off the surface.
    			GameCanvas.vecScale( vab, -( q << 1 ) );
    			GameCanvas.vecAdd( v1, vab );

    			// Figure out the rotation from the spin.
    			dirn[0] = v1[0];
    			dirn[1] = v1[1];
    			GameCanvas.vecRotate90( dirn ) ;
                            GameCanvas.vecScale( dirn, o1.spin );
                            GameCanvas.vecAdd( v1, dirn );
                            o1.spin = 0;

                            // The spin term was added before this scaling, so it is damped along
                            // with the rest.
                            GameCanvas.vecScale( v1, magnitude );
    			o1.speed = GameCanvas.vecLength( v1 );
    			if( o1.speed != 0  )
    				GameCanvas.vecDivide( v1, o1.speed );

    		stackDepth -= 2;
    	}
    }

    /**
     * 使球从另一对象反弹，并按撞击角度减速。
     */
    public static final void steer(ZoneCar o1, ZoneCar o2) {
        // Bounces a ball off a point: the unit normal points from o1 to o2, the velocity is
        // mirrored across the perpendicular, and it is slowed by dampen's factor 1 −
        // magnitude/(2·speed), so a head-on hit halves the speed.
        if (o1.speed != 0) {
            int[] finalAccelDir;
            finalAccelDir = vecStack[++stackDepth];
            finalAccelDir[0] = o2.posX - o1.posX;
            finalAccelDir[1] = o2.posY - o1.posY;
            GameCanvas.vecNormalize(finalAccelDir);
            GameCanvas.vecScale(o1.velocity, o1.speed);
            int magnitude = GameCanvas.vecDot(finalAccelDir, o1.velocity);
            GameCanvas.vecScale(finalAccelDir, -(magnitude << 1));
            GameCanvas.vecAdd(o1.velocity, finalAccelDir);
            int factor = FIXED_ONE - (int) ((int) (((long) magnitude << 28) / o1.speed >> 14) * 8192L >> 14);
            GameCanvas.vecScale(o1.velocity, factor);
            o1.speed = GameCanvas.vecLength(o1.velocity);
            if (o1.speed != 0)
                GameCanvas.vecDivide(o1.velocity, o1.speed);
            stackDepth--;
        }
    }

    public static final boolean isBlocked( ZoneCar car ) {
        // True when car overlaps any untargeted ball other than itself, or any pocket, using the
        // timeStep-0 overlap tests of pairCost and costToLink.
        boolean res = false;
        ZoneCar iter1 = ballList;
        for (; iter1 != null; iter1 = iter1.next ) {
            // Targeted balls are skipped but every pocket is checked, and an overlap found by
            // either loop makes the result true.
            if( iter1 == car || iter1.targeted ) continue;
            if( pairCost( 0, car, iter1 ) == 0 ) {
                res = true;
                break;
            }
        }
        ZoneCar iter2 = pocketList;
        for ( ; iter2 != null; iter2 = iter2.next ) {
            if( iter2 == car  ) continue;
            if( costToLink( 0, car, iter2 ) == 0 ) {
                res = true;
                break;
            }
        }
        return res;
    }

    public static final void syncPairs() {
        // Refreshes each ball's shadow from the ball in ballList order; every ball must still hold
        // the pair its constructor made.
        ZoneCar iterator = ballList;
        for( ; iterator != null; iterator = iterator.next ) {
            iterator.pair.copyFrom( iterator );
        }
    }

    /**
     * 推进到最早的碰撞并处理它；若在 timeStep 内没有碰撞则推进整个 timeStep。
     * 返回剩余时间，为负表示没有碰撞。
     */
    public static final int advance( ZoneCar comp, int timeStep, boolean regen) {
        // With queueAllPairs false, the search stops at the first time-0 contact and queues
        // nothing; regen is passed on as movingOnly.
        int firstTimeStep = findPairs( comp, timeStep, true, regen, false );
        int remainingTimeStep = timeStep - firstTimeStep;
        // No contact in this step: firstTimeStep is Integer.MAX_VALUE or lies past timeStep.
        // remainingTimeStep + firstTimeStep equals timeStep, and each object moves by the delta
        // findPairs prepared, with no new tickCooldown. With no contact at timeStep 1024, the
        // return is 1024 − 2147483647, a negative value.
        if( remainingTimeStep < 0 ) {
            ZoneCar iter = comp;
            for( ; iter != null; iter = iter.next  ) {
                iter.applyMotion( remainingTimeStep + firstTimeStep );
                iter.dirty = true;
            }
        }
        else
        {
            // Otherwise every object is ticked and moved exactly to the contact, and the pair is
            // resolved as in simulate; a contact at 300 out of 1024 returns 724.
            ZoneCar iter = comp;
            for( ; iter != null; iter = iter.next  ) {
                iter.tickCooldown( firstTimeStep );
                iter.applyMotion( firstTimeStep );
                iter.dirty = true;
            }

            // handle collision
            GameCanvas.applyCollision( pairFirst , pairSecond );
            switch( pairSecond.category )
            {
                case 1 :
                    ZoneCar.resolveCollision( pairFirst, pairSecond );
                    break;

                case 2 :
                    ZoneCar.setTarget( pairFirst, pairSecond );
                    break;

                case 8  :
                    ZoneCar.dampen( pairFirst, pairSecond );
                    break;

                case 16 :
                    ZoneCar.steer( pairFirst, pairSecond );
                    break;

                case 32  :
                    ZoneCar.dampen( pairFirst, pairSecond );
                    break;

                case 64  :
                    ZoneCar.dampen( pairFirst, pairSecond );
                    break;

                default :
                    break;
            }
        }
        return remainingTimeStep;
    }

    /*
     * 解 t = (-v ± sqrt(v^2 + 2·a·i)) / a，取非负的根，再由 t 求值。
     */
    public static final int stopDistance( int v, int i )
    {
        // Uses the friction rate 196608 (12.0) from applyMotion. Inside the root, 196608·i is
        // doubled by the factor 32768 (2.0) before v² is added.
        int accel = 196608;
        int root = GameCanvas.sqrtFixed( (int) ((long) v * v >> 14) + (int) ((int) (196608L * i >> 14) * 32768L >> 14) );
        int t1 = (int) (((long) (-v + root) << 28) / 196608L >> 14);
        int t2 = (int) (((long) (-v - root) << 28) / 196608L >> 14);

        // With both roots negative the result is 0; otherwise t1 is kept, and t2 replaces it only
        // when t1 is negative.
        if( t1 < 0 && t2 < 0 ) {
    		return 0;
    	}
        if( t1 < 0 ) t1 = t2;

        // The chosen t is shifted right by 8 before it is multiplied by accel, and the product is
        // added to v.
        return v + (int) ((long) (t1 >> 8) * accel >> 14);
    }
}
