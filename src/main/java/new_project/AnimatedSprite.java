/*
 * Loads a packed animation resource into byte tables and plays it. A frameTable row lists block
 * ids, one per step. Each block holds a hold time in ticks and a list of 4-byte cell entries, and
 * each entry gives an offset and a cell index into a sprite sheet. The constructor must call load
 * first. After that, advance moves the step through the current row, and draw places every entry
 * of the current block relative to the origin given to setOrigin. Entries are cut from image
 * through drawPart, or passed to ScreenRenderer.drawBall when ScreenRenderer.rendering is set.
 */
package new_project;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite {
    Image image;
    int layout;
    int variant;
    int originX;
    int originY;
    byte frameIndex;
    int sequenceIndex;
    short step;
    byte frameTicks;
    boolean loop;
    int frameCount;
    short partCount;
    short blockCount;
    short tableCount;
    byte[] parts;
    byte[] partCoords;
    byte[] sequenceInfo;
    byte[][] sequenceFrames;
    byte[][] frameTable;
    /**
     * Width and height pairs per cell index, read only when layout is 1; for example, cell 1 is 11
     * by 15.
     */
    int[] cellSizes = {12, 19, 11, 15};

    public AnimatedSprite(int resourceId, int kind, int imageIndex) {
        load(ScreenRenderer.readResourceBytes(0, resourceId));
        // Only type 3 assigns layout and image; other values of kind leave both at their defaults.
        if (kind == 3) {
            this.layout = imageIndex;
            this.image = GameCanvas.cellImages[imageIndex];
        }
        // frameTicks starts at 1, so the first advance call already moves from step 0 to step 1.
        this.step = 0;
        this.frameIndex = 0;
        this.sequenceIndex = 0;
        this.frameTicks = 1;
        this.loop = true;
    }

    /**
     * Counts ticks in frameIndex and moves to the next step once frameTicks is reached. Past the
     * last step it wraps to 0 when loop is set, and otherwise stays on the last step. The hold
     * time is then reread from the current block's first header byte, so 0x83 gives 3 ticks.
     */
    public final void advance() {
        this.frameIndex = (byte) (this.frameIndex + 1);
        if (this.frameIndex >= this.frameTicks) {
            this.frameIndex = 0;
            this.step = (short) (this.step + 1);
            if (this.step >= getStepCount(this.sequenceIndex)) {
                if (this.loop) {
                    this.step = 0;
                } else {
                    this.step = (short) (this.step - 1);
                }
            }
        }
        this.frameTicks = (byte) getSequenceId(getFrameId(this.sequenceIndex, this.step));
    }

    /**
     * Restarts the chosen frameTable row at step 0; frameTicks keeps its old value until the next
     * advance reads it from the new block.
     */
    public final void setSequence(int sequence) {
        this.sequenceIndex = (short) sequence;
        this.step = 0;
        this.frameIndex = 0;
        this.loop = true;
    }

    public final void setOrigin(int x, int y) {
        this.originX = (short) x;
        this.originY = (short) y;
    }

    /**
     * True while step is on the final entry, which is where a non-looping sequence stays.
     */
    public final boolean isLastStep() {
        return this.step == getStepCount(this.sequenceIndex) - 1;
    }

    /**
     * Shows the top-left width by 21 pixel area of imgPieces at (x, y); anchor 20 is TOP | LEFT.
     */
    public static final void drawIcon(int width, int x, int y, Graphics graphics) {
        graphics.setClip(x, y, width, 21);
        graphics.drawImage(GameCanvas.imgPieces, x, y, 20);
    }

    public final void draw() {
        int above;
        int below;
        int frameId = getFrameId(this.sequenceIndex, this.step);
        int frameCount = getFrameCount(frameId);
        for (int i5 = 0; i5 < frameCount; i5++) {
            int frameX = getFrameX(frameId, i5);
            int frameFlags = getFrameFlags(frameId, i5);
            if (ScreenRenderer.rendering) {
                // Origin plus offset is scaled by 22/9 and shifted left by 71, so a sum of 40
                // gives 880/9 = 97, then 26. In this branch y uses 174/71 plus 5; the other branch
                // uses 175/71 plus 5.
                int screenX = ((this.originX + frameX) * 22) / 9 - 71;
                int screenY = ((this.originY + getFrameY(frameId, i5)) * 174) / 71 + 5;
                int left = 0;
                int right = 0;
                // The window is clipW wide around aimX but slides inward near an edge: with clipW
                // 100 and aimX 20 past tableOffsetX, left is 20 and right is 80.
                if (ScreenRenderer.aimX - GameCanvas.tableOffsetX < ScreenRenderer.clipW / 2) {
                    left = ScreenRenderer.aimX - GameCanvas.tableOffsetX;
                    right = ScreenRenderer.clipW - (ScreenRenderer.aimX - GameCanvas.tableOffsetX);
                } else if (ScreenRenderer.screenW - ScreenRenderer.aimX < ScreenRenderer.clipW / 2) {
                    left = ScreenRenderer.clipW - (ScreenRenderer.screenW - ScreenRenderer.aimX);
                    right = ScreenRenderer.screenW - ScreenRenderer.aimX;
                } else {
                    left = ScreenRenderer.clipW / 2;
                    right = ScreenRenderer.clipW / 2;
                }
                // The same clamping is applied vertically against screenH, with no table offset.
                if (ScreenRenderer.aimY < ScreenRenderer.clipH / 2) {
                    above = ScreenRenderer.aimY;
                    below = ScreenRenderer.clipH - ScreenRenderer.aimY;
                } else if (ScreenRenderer.screenH - ScreenRenderer.aimY < ScreenRenderer.clipH / 2) {
                    above = ScreenRenderer.clipH - (ScreenRenderer.screenH - ScreenRenderer.aimY);
                    below = ScreenRenderer.screenH - ScreenRenderer.aimY;
                } else {
                    above = ScreenRenderer.clipH / 2;
                    below = ScreenRenderer.clipH / 2;
                }
                // only draw cells that lie fully inside the visible area around the aim point
                if (screenX >= ScreenRenderer.aimX - left && screenX + 10 <= ScreenRenderer.aimX + right && screenY >= ScreenRenderer.aimY - above && screenY + 10 <= ScreenRenderer.aimY + below) {
                    // Each entry becomes a 10-pixel ball of kind layout minus 3; frameFlags is not
                    // used in this branch.
                    ScreenRenderer.drawBall(GameCanvas.graphics, this.layout - 3, screenX, screenY, 10);
                }
            } else {
                int screenX = ((this.originX + frameX) * 22) / 9 - 71;
                int screenY = ((this.originY + getFrameY(frameId, i5)) * 175) / 71;
                drawPart(frameFlags, screenX, screenY + 5);
            }
        }
    }

    /**
     * Treats image as a grid of equal cells numbered row by row: a 90-pixel-wide image with
     * 9-pixel cells has 10 per row, so cell 23 comes from (27, 18). With layout 1, cell must be 0
     * or 1, because cellSizes holds only two pairs.
     */
    public final void drawPart(int cell, int x, int y) {
        int cellWidth = 9;
        int cellHeight = 9;
        if (this.layout == 1) {
            cellWidth = this.cellSizes[cell * 2];
            cellHeight = this.cellSizes[(cell * 2) + 1];
        }
        int perRow = this.image.getWidth() / cellWidth;
        drawRegion(x, y, (cell % perRow) * cellWidth, (cell / perRow) * cellHeight, cellWidth, cellHeight);
    }

    /**
     * The clip limits drawing to the destination rectangle, and shifting the whole image back by
     * the source offset lands the wanted region there; anchor 0 counts as TOP | LEFT.
     */
    public final void drawRegion(int x, int y, int srcX, int srcY, int width, int height) {
        GameCanvas.graphics.setClip(x, y, width, height);
        GameCanvas.graphics.drawImage(this.image, x - srcX, y - srcY, 0);
    }

    /**
     * Parses the bytes in one forward pass and skips byte 1. The counts are read unsigned, so each
     * lies between 0 and 255.
     */
    public final void load(byte[] bArr) {
        this.frameCount = (short) (bArr[0] & 255);
        this.partCount = (short) (bArr[2] & 255);
        this.blockCount = (short) (bArr[3] & 255);
        this.tableCount = (short) (bArr[4] & 255);
        this.parts = new byte[this.partCount * 3];
        this.partCoords = new byte[this.partCount << 2];
        int i = 5;
        int i2 = 0;
        while (i2 < this.partCount) {
            int i3 = i2 * 3;
            int i4 = i + 1;
            this.parts[i3] = bArr[i];
            int i5 = i4 + 1;
            this.parts[i3 + 1] = bArr[i4];
            int i6 = i5 + 1;
            this.parts[i3 + 2] = bArr[i5];
            // The 4 coordinate bytes follow the 3 part bytes, so each part uses 7 input bytes,
            // starting at offset 5.
            System.arraycopy(bArr, i6, this.partCoords, i2 << 2, 4);
            i = i6 + 4;
            i2++;
        }
        this.sequenceFrames = new byte[this.blockCount][];
        this.sequenceInfo = new byte[this.blockCount << 1];
        int i7 = i;
        for (int i8 = 0; i8 < this.blockCount; i8++) {
            byte b = bArr[i7];
            int i9 = i8 << 1;
            this.sequenceInfo[i9] = bArr[i7];
            i7++;
            this.sequenceInfo[i9 + 1] = bArr[i7];
            i7++;
            // A set high bit in the first header byte marks 4 extra bytes that are skipped;
            // getSequenceId masks this bit off.
            if ((b & 128) != 0) {
                i7 += 4;
            }
            // Each entry has 4 bytes: signed x, signed y, an unsigned cell index and a fourth byte
            // that no getter reads.
            this.sequenceFrames[i8] = new byte[getFrameCount(i8) << 2];
            int i10 = this.sequenceInfo[i9 + 1];
            for (int i11 = 0; i11 < i10; i11++) {
                System.arraycopy(bArr, i7, this.sequenceFrames[i8], i11 << 2, 4);
                i7 += 4;
            }
        }
        this.frameTable = new byte[this.tableCount][];
        for (int i12 = 0; i12 < this.tableCount; i12++) {
            // A table starts with its step count n and keeps that byte, so n + 1 bytes are copied
            // and step s sits at index s + 1.
            int i13 = (bArr[i7] & 255) + 1;
            this.frameTable[i12] = new byte[i13];
            System.arraycopy(bArr, i7, this.frameTable[i12], 0, i13);
            i7 += i13;
        }
    }

    public final int getPartX(int i) {
        return GameCanvas.readShortLE(this.partCoords, i << 2);
    }

    public final int getPartY(int i) {
        return GameCanvas.readShortLE(this.partCoords, (i << 2) + 2);
    }

    public final int getPartId(int i) {
        return this.parts[(i * 3) + 1] & 255;
    }

    public final int getPartFlags(int i) {
        return this.parts[(i * 3) + 2] & 255;
    }

    public final int getFrameId(int i, int i2) {
        return this.frameTable[i][i2 + 1] & 255;
    }

    public final int getFrameCount(int i) {
        return this.sequenceInfo[(i << 1) + 1] & 255;
    }

    public final int getSequenceId(int i) {
        return this.sequenceInfo[i << 1] & Byte.MAX_VALUE;
    }

    public final int getStepCount(int i) {
        return this.frameTable[i][0] & 255;
    }

    public final int getFrameX(int i, int i2) {
        return this.sequenceFrames[i][(i2 << 2) + 0];
    }

    public final int getFrameY(int i, int i2) {
        return this.sequenceFrames[i][(i2 << 2) + 1];
    }

    public final int getFrameFlags(int i, int i2) {
        return this.sequenceFrames[i][(i2 << 2) + 2] & 255;
    }
}
