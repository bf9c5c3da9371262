/*
 * Static helpers for a 240x320 billiards game: each draw method paints one screen or overlay onto
 * the caller's Graphics, the read and write methods decode little-endian resource chunks, and
 * saveRecords and loadRecords keep settings and progress in a single record-store record. The draw
 * methods read shared static state on GameCanvas and the animation counters kept here, and several
 * of them update it: cursor index, blink phase, fade colors and money in gameParams[3]. Images and
 * tables must therefore be loaded through loadAssets before any screen is drawn. Display text
 * comes from textTable[7] by index, with '|' marking line breaks that splitLines expands. Helpers
 * such as drawTileClipped leave a partial clip behind, so most screens reset the clip first.
 */
package new_project;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.rms.RecordStore;

/**
 * Screen drawing, resource reading and record-store helpers.
 */
public class ScreenRenderer {

    /**
     * Eight rows of three values; every column increases from one row to the next.
     */
    static final int[][] rangeTable = {       // 8
        {  10,  150,  200 },
        {  50,  150,  600 },
        { 100,  300, 1000 },
        { 150,  750, 1600 },
        { 200, 1000, 2000 },
        { 300, 2500, 3000 },
        { 400, 5000, 4000 },
        { 500, 7500, 5000 },
    };

    static int[][] sizeTable = {       // 5
        {   4,   4,   4 },
        {   5,   8,   5 },
        {   6,  13,   5 },
        {   7,  18,   5 },
        {   8,  23,   5 },
    };

    /**
     * Row 0 is a ping-pong sequence 0..7..0 that drawCharSelect steps through. Each of its values
     * picks a group of four in row 1, read as source x, y, width and height in frameImages[0]. Row
     * 2 holds twelve such groups, 21 pixels tall, which drawMenuItems cycles through with
     * animFrame 0 to 11. Example: frame 2 of row 1 starts at index 8, giving the rectangle at x
     * 36, y 0, 18 by 17.
     */
    static int[][] frameTable = { // 3
        { 0, 1, 2, 3, 4, 5, 6, 7, 6, 5, 4, 3, 2, 1, 0,},
        { 0, 0,18,17, 18, 0,18,17, 36, 0,18,17, 54, 0,18,17, 72, 0,14,17,
        86, 0,10,17, 96, 0, 7,17, 103, 0, 4,17,},
        {0, 0,18,21, 18, 0,16,21, 34, 0,12,21,  46, 0, 7,21,  53, 0,11,21,
            64, 0,18,21, 82, 0,19,21, 101, 0,17,21, 118, 0,11,21, 129, 0, 8,21,
            137, 0,11,21,  148, 0, 16,21,},
    };

    /**
     * Laid out the way drawTextPage reads it. All but the last four bytes are textTable[7] row
     * indices, then come the title index (-1 for none), two more bytes, and the highlighted row.
     * Here the row count is 2, so rows 18 and 19 appear under title 20 with row 0 highlighted.
     */
    static byte[] caseLabels = {
        18, 19, 20, 61, 62, 0,
    };

    /**
     * Same layout: rows 12 and 13, the music and aim-line settings that get on/off suffixes, under
     * title 7 with row 0 highlighted.
     */
    static byte[] gotoLabels = {
        12, 13, 7, 61, 62, 0,
    };

    /**
     * Same layout with a row count of 5: rows 46 to 50 under title 51.
     */
    static byte[] itemCodes = {
        46, 47, 48, 49, 50, 51, 61, 62, 0,
    };

    /**
     * Same layout: rows 28 to 32 under title 34.
     */
    static byte[] newLabels = {
        28, 29, 30, 31, 32, 34, 61, 62, 0,
    };

    /**
     * The title slot holds -1, so drawTextPage draws no title for this list.
     */
    static byte[] wLabels = {
        -1, -1, -1, -1, 62, 0,
    };

    /**
     * Same layout: rows 84 and 85 under title 4.
     */
    static byte[] hLabels = {
        84, 85, 4, 61, 62, 0,
    };

    /**
     * Y positions of the title image in drawMenuList, indexed by GameCanvas.logoFrame; the twelve
     * values bob between 62 and 65.
     */
    static byte[] wobbleOffsets = {
        65, 65, 64, 64, 63, 63, 62, 62, 63, 63, 64, 64,
    };

    /**
     * X positions of the cue strip in drawMenuList, indexed by GameCanvas.dealRoll; the ten values
     * slide right and back.
     */
    static byte[] menuXOffsets = {
        86, 92, 98, 104, 110, 116, 110, 100, 86, 75,
    };

    /**
     * Rows 0 to 6 hold one empty string each; the text lives from row 7 on. In row 7, entry 0
     * ("$") prefixes money amounts and entries 72 and 73 are the on/off suffixes. Entries 101 to
     * 109 are nine character names matching slot indices 0 to 8. A '|' inside any string is a line
     * break for splitLines.
     */
    static String[][] textTable = new String[][]{
            new String[]{""},
            new String[]{""},
            new String[]{""},
            new String[]{""},
            new String[]{""},
            new String[]{""},
            new String[]{""},
            new String[]{
                          // 0
                          "$","比赛结果","7:2……？","7:3……？","7:4……？",
                          // 5
                          "7:5……？","7:6……？","设置","帮助","7:9……？",
                          // 10
                          "7:10……？","7:11……？","音乐：","瞄准线：","7:14……？",
                          // 15
                          "7:15……？","7:16……？","7:17……？","7:18……？","7:19……？",
                          // 20
                          "7:20……？","你想要再试一次吗？","次剩余机会","确定结束比赛？","7:24……？",
                          // 25
                          "是否采用安全球？","7:26……？","确定重新开始游戏？","继续游戏","游戏设置",
                          // 30
                          "游戏帮助","重新开始","结束比赛","退出游戏","",
                          // 35
                          "确定退出游戏？","请选择击球颜色","是否重新摆球？","控制","规则",
                          // 40
                          "奖励说明","7:41……？","7:42……？","7:43……？","7:44……？",
                          // 45
                          "姓名：","操作技巧","拉杆技巧","跳球技巧","回旋技巧",
                          // 50
                          "操作进阶","挑战技巧模式","得分：","排名：","完成：",
                          // 55
                          "1","2","3","乔森","卢克",
                          // 60
                          "威廉","7:61……？","7:62……？","是","否",
                          // 65
                          "7:65……？","7:66……？","7:67……？","7:68……？","7:69……？",
                          // 70
                          "红色","黄色","开","关","7:74……？",
                          // 75
                          "选择母球位置","赌注","最小赌注：","最大赌注：","您现有金钱：",
                          // 80
                          "对不起，您的金钱不足！","金钱总数合计","你赢了","你输掉了","7:84……？",
                          // 85
                          "7:85……？","进球奖励","组合进球","连续进球","反弹进球",
                          // 90
                          "进球奖金合计","恭喜你！|赢得了总冠军奖金$5000","方向键：控制球杆准心。","7:93……？","7:94……？",
                          // 95
                          "按 5 决定","主  角","7:97……？","7:98……？","电  脑",
                          // 100
                          "隐藏人物开启","茱迪","大卫","劳尔","杰克",
                          // 105
                          "泰托","卡穆","乔森","卢克","威廉"
            },
        new String[]{
                    "为了赢得比赛，你必须违反常|规。因为这些高手是不会对没|有奖金的比赛有兴趣的，所以|必须用金钱作为诱饵。",  //  0
                    "提示：请放置母球。",  //  1
                    "8:2……？",  //  2
                    "8:3……？",  //  3
                    "通过左、右方向键和数字4，|6键可以控制球杆方向。现在|先瞄准红色球。",  //  4
                    "看来你能完全掌握球杆操作了|，接下来开始击球，按5键激|活力量槽，当你觉得力度合适|时再按5键击打。",  //  5
                    "做的好！看来你已经成为一个|台球手了！",  //  6
                    "你要集中注意力将红色球打入|球袋。",  //  7
                    "现在我来教你如何击打拉杆球|，先瞄准红色球。",  //  8
                    "按0键可以调整击球点的位置，|在这个模式中按方向键来调节|球杆顶部击打母球的位置。",  //  9
                    "可以尝试瞄准母球底部后用力|打球，母球会在打入红色球后|倒退将黄色球打入球袋。",  // 10
                    "恭喜！你已经学会怎样击打拉|杆球啦！",  // 11
                    "拉杆球看起来简单，但要熟练|运用可没那么容易。",  // 12
                    "现在我来教你如何击打跳球，|先瞄准红色球。",  // 13
                    "调整击球点位置，按0键打开。",  // 14
                    "现在按*键将球杆移动到母球|上方，然后瞄准母球中心全力|击打。",  // 15
                    "哇！好漂亮的跳球！",  // 16
                    "不对！继续练习！",  // 17
                    "现在我来教你如何击打回旋球|，并把红色球打入球袋，先瞄|准黑色球的右方。",  // 18
                    "接着调整击球点位置。",  // 19
                    "将球杆瞄准母球左下方位置，|要注意击球的力量，大概用力|量槽的百分之三十比较合适。",  // 20
                    "看！这就是回旋球，很不可思|议吧！",  // 21
                    "这可是不容易的，继续努力！",  // 22
                    "这是个小技巧，你可以用1，3|键快速瞄准每个目标球，先瞄|准蓝色球。",  // 23
                    "做的好！现在如果你想瞄准红|色球，最好的方法就是让球杆|转向180度，按#键可以办到，|试一下。",  // 24
                    "太好了！怎么不用个有趣的方|法将球打进？",  // 25
                    "非常好！用这些技巧，你可以|打败所有人！",  // 26
                      "8:27……？",
                      "%p将母球击出界外",
                      "%p开球犯规。",
                      "8:30……？",
                      "%p犯规。",
                      "%p犯规。",
                    " %a可以在规定的范围内将|摆放母球摆放到任意位置",
                    "8:34……？",
                    "开球犯规并由%a继续开球。",
                    "%a将黑球击入就可获得胜利！",
                    "8:37……？",
                    "%p犯规次数太多。",
                    "%a最接近底线。",
                    "母球的位置相同。",
                    "%p犯规。",
                    "%a赢得开球权。",
                    "重新开始",
                    "%a赢得开球权。",
                    "%a击打红色球。",
                    "%a击打黄色球。",
                    "%a击打双色球。",
                    "%a击打单色球。",
                    "我选择红色球。",
                    "我选择黄色球。",
                    "%p拒绝安全球。",
                    "最多只有三次机会",
                    "希望你带了足够的现金，这样|比赛才会更加有趣。",
                    "你的现金归我了，还要继续比|赛吗？",
                    "你的小赌注把我皮夹里的钱都|给赢走了。",
                    "能和你同台比赛，我很高兴！",
                    "太好啦！这场比赛我赢了！",
                    "你很有水平，看观众都被你吸|引了！",
                    "这场比赛的胜利对我至关重|要！快开始吧！",
                    "我欢迎你的下一次挑战！",
                    "在这次比赛中我学到了很多东|西。",
                    "快开始吧！这场比赛我一定会|赢你的！",
                    "嘿！看来我运气不错！",
                    "你的球技很好，我认输了。",
                    "我希望你是个称职的对手。",
                    "或许你应该回去再练练！",
                    "能和你切磋球技，我感到非常|荣幸！",
                    "战胜每个来挑战的对手是我的|责任。",
                    "你的水平还可以，不过还需要|继续努力。",
                    "不断的去接受挑战，这样才|能超越自己。",
                    "我是乔森！很高兴和你见面！",
                    "不好意思，我赢了！",
                    "这是一场公平的比赛，你的确|很厉害。",
                    "好运气不是每个人都有的！",
                    "你的确是位难缠的对手。",
                    "你发挥的很出色！我输了！",
                    "在这里我是真正的主宰！你一|定会输的很惨！",
                    "你的技术还没练到家，还是回|去练练再来吧！哈哈～！",
                    "你是位出色的选手，你向观众|证明了你的实力！",
                      "8:80……？",
                      "8:81……？",
                      "8:82……？",
                      "8:83……？",
                      "8:84……？",
                      "8:85……？",
                      "8:86……？",
                      "8:87……？",
                      "8:88……？",
                      "8:89……？",
                      "8:90……？",
                },
                new String[]{
                      "9:0……？",
                      "9:1……？",
                      "9:2……？",
                      "9:3……？",
                      "9:4……？",
                      "9:5……？",
                      "9:6……？",
                      "9:7……？",
                      "9:8……？",
                      "9:9……？",
                      "9:10……？",
                      "9:11……？",
                      "9:12……？",
                      "9:13……？",
                      "9:14……？",
                      "9:15……？",
                      "9:16……？",
                      "9:17……？",
                      "9:18……？",
                      "9:19……？",
                      "9:20……？",
        },
        new String[]{
                     "10:0……？",
                     "10:1……？",
        },
        new String[]{
                     "11:0……？",
                     "左右方向键和数字4，6键|：控制球杆转动。|# 键：球杆旋转180度。|5 键：开始击球。|0 键：调整击球位置。|* 键：翻转球杆180度。|1,3键：自动瞄准。",
        },
        new String[]{
                     "12:0……？",
                     "进球奖励：在将第一个球打进球|袋中增加100分。|组合进球：将组合在一起的球|打进球袋每个球加200分。|连续进球：连续的将球打进球|袋，则每个球增加100分。|一杆多球：一杆之内将多个球|打入球袋增加500分。",
        },
        new String[]{
                     "13:0……？",
                     "这个模式中玩家要将球桌上|摆放着的七个单色球打进球|袋，另一个玩家要将七个双|色球打进球袋，然后将黑色|球打进球袋才能赢得游戏。",
        },
        new String[]{
                     "14:0……？",
                     "这个模式中玩家要将球桌上|摆放着的七个黄色球打进球|袋，另一个玩家要将七个红|色球打进球袋，然后将黑色|球打进球袋才能赢得游戏。",
        },
        new String[]{
                     "15:0……？",
                     "玩家要按照1－8号球的顺序|来击打并最后将9号球打进|球袋才能赢得游戏，如果在|开球后直接将9号球打进任|何一个球袋都算玩家或CPU获|胜。",
        },
        new String[]{
                     "",
                     "激动人心的比赛开始啦！在这|次比赛中，你以往所做出的努|力将接受考验。来自世界各地|的高手都集聚与此，丰厚的奖|金$5000让每个人都热血沸腾。",
        },
        new String[]{
                     "17:0……？",
                     "终于获胜了！你以你的实力证明|了这胜利是来自于你的技术|并非运气，你的确是一位出色的|台球手。",
                     "17:2……？",
                     "17:3……？",
        }, 
        new String[]{
                     "",
                     "在这个模式中，你将会掌握|各种击球技巧，从而不断的|提高自己并成为一名出色的|台球手。",
        }};

    /**
     * Indexed by gameParams[2] in drawWinScreen; with four entries, that value must be 0 to 3.
     */
    static String[] modeNames =
    {
        "美式8球",
        "英式8球",
        "九球模式",  
        "挑战技巧模式",
    };

    /**
     * True only while drawGameView calls GameCanvas.updateSprites to paint the inset.
     */
    public static boolean rendering = false;
    /**
     * Screen point the inset in drawGameView is centered on; it is recomputed on every call while
     * guide lines are shown.
     */
    public static int aimY;
    public static int aimX;
    /**
     * Inset rectangle drawn by drawGameView: 48 by 72 pixels at (7, 248). It is filled first and
     * then used as the clip for the shifted redraw.
     */
    public static int clipX = 7;
    public static int clipY = 248;
    public static int clipW = 48;

    public static int clipH = 72; 

    /**
     * Fixed screen size used by the inset's edge clamping and pocket arcs, separate from
     * GameCanvas.screenWidth and screenHeight.
     */
    public static int screenW = 240;
    public static int screenH = 320;

    /**
     * Endpoints of the aim-line strokes in drawAimLine: 1-2 is the first shifted stroke, 3-4 the
     * second and 0-5 the unshifted one. crossX and crossY hold the end that was cut at a screen
     * edge.
     */
    static int lineX1;
    static int lineY1;
    static int lineX2;
    static int lineY2;
    static int lineX3;
    static int lineY3;
    static int lineX4;
    static int lineY4;
    static int lineX0;
    static int lineY0;
    static int lineX5;
    static int lineY5;
    static int crossX;
    static int crossY;
    static int pendingF;
    static int scrollY;
    /**
     * Frame number chosen by drawCharSelect from frameTable[0]; it selects the group of four in
     * frameTable[1].
     */
    public static int menuIndex = 0;
    /**
     * Frame 0 to 11 of the locked-slot animation in frameTable[2]; drawMenuItems advances it once
     * per call and wraps it back to 0.
     */
    public static int animFrame = 0;

    /**
     * Position 0 to 14 in frameTable[0]; each drawCharSelect call advances it and wraps it to 0
     * after the last entry.
     */
    public static int pageIndex = 0;
    /**
     * Zero while the character carousel is idle. Any positive value makes drawCharSelect slide the
     * carousel 10 pixels per frame and count up. On reaching 7 the slide ends, spinOffset snaps
     * back and slotOrder rotates one place. Starting from 1, that is six frames, or 60 pixels.
     */
    public static int spinCounter = 0;

    /**
     * Direction of the current carousel slide: true moves the slots left and rotates slotOrder so
     * its first value goes to the end.
     */
    public static boolean spinLeft = false;
    /**
     * X of slot 0. Slots are 54 pixels apart, so at -122 slot 4 spans 94 to 146 and its center,
     * -122 + 216 + 26, is 120, the middle of the screen.
     */
    public static int spinOffset = -122;
    /**
     * Top of the carousel row; the figure is drawn 17 pixels above it and the names 54 pixels
     * below.
     */
    public static int menuTop = 175;

    /**
     * Character index shown in each of the nine carousel slots, left to right. drawCharSelect
     * skips the ball image for a -1 entry. drawMenuItems uses the value both as a tile cell and as
     * an offset into the names at textTable[7][101].
     */
    public static int[] slotOrder = new int[] { 6, 7, 8, 0, 1, 2, 3, 4, 5 };

    /**
     * Saved flags. drawSettingsMenu shows mode row 1 only when lockD is set, and rows 2 and 3 only
     * when lockB is set. drawPaymentMenu switches to its two-row layout when at least two of the
     * three flags are set.
     */
    static boolean lockE;
    static boolean lockD;
    static boolean lockB;

    /**
     * Highest row index drawn by drawPaymentMenu. It is assigned partway through the call, after
     * the row backgrounds are drawn, so those backgrounds use the value from the previous call.
     */
    static byte menuLevel;
    /**
     * While animating, drawIntroScreen draws cell animCycle[animIndex] and advances animIndex
     * through the nine entries, so each of the three cells is shown for three frames.
     */
    static boolean animating = true;

    static byte animIndex = 0;
    static byte[] animCycle = new byte[]{0,0,0,1,1,1,2,2,2};
 

    /**
     * Draws one cell of a sprite sheet laid out as a grid of regionWidth by regionHeight cells,
     * numbered left to right, then top to bottom. The column count is the sheet width divided by
     * regionWidth. The whole sheet is drawn shifted so the chosen cell lands at (destX, destY),
     * and the clip hides the rest. Example: a 110-wide sheet with 55-wide cells has 2 columns, so
     * cell 3 is column 1, row 1, and the sheet is drawn at (destX - 55, destY - regionHeight). The
     * anchor 20 that callers pass is TOP | LEFT.
     */
    static void drawTileClipped(Graphics g, int destX, int destY, int regionWidth, int regionHeight, int cellIndex, Image backdropImage, int anchor) {
        int columns = backdropImage.getWidth() / regionWidth;
        g.setClip(destX, destY, regionWidth, regionHeight);
        g.clipRect(destX, destY, regionWidth, regionHeight);
        g.drawImage(backdropImage, destX - (cellIndex % columns) * regionWidth, destY - (cellIndex / columns) * regionHeight, anchor);
        // Widens the clip back to full height, but only from destX rightwards, so anything drawn
        // left of destX afterwards needs its own setClip.
        g.setClip(destX, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.clipRect(destX, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Draws a horizontally mirrored cell through drawRegion. Unlike drawTileClipped, the source
     * always lies on the sheet's top row, at x = index * width. drawVersusScreen uses this to turn
     * the right-hand portrait the other way.
     */
    static void drawTileRegion(Graphics g, int x, int y, int width, int height, int index, Image image, int anchor) {
        int columns = image.getWidth() / width;
        int xOff = (index % columns) * width;
        int yOff = y - (index / columns) * height;
        g.setClip(x, y, width, height);
        g.clipRect(x, y, width, height);
        g.drawRegion(image, index * width, 0, width, height, Sprite.TRANS_MIRROR, x, y, anchor);
        g.setClip(x, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.clipRect(x, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * BOTTOM | HCENTER puts the image's bottom center at (x, y); the text screens use this for the
     * arrow above a box.
     */
    public static final void drawImageAt(Graphics g, int x, int y, Image img) {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.drawImage(img, x, y, Graphics.BOTTOM | Graphics.HCENTER);
    }

    /**
     * Draws the same image flipped top to bottom, with its top center at (x, y), since anchor 17
     * is TOP | HCENTER. Paired with drawImageAt, one arrow image serves as both the up and the
     * down marker.
     */
    public static final void drawImageCentered(Graphics g, int srcX, int srcY, Image img) {
        drawImageAnchored(g, img, srcX, srcY, 17, 16384);
    }

    /**
     * TRANS_MIRROR_ROT180 mirrors the image and turns it by 180 degrees, which amounts to a
     * vertical flip of the whole image.
     */
    public static final void drawImageAnchored(Graphics g, Image img, int x, int y, int anchor, int flags) {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_MIRROR_ROT180, x, y, anchor);
        g.clipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Shifts the origin right by tableOffsetX so the board image starts at the table's left edge,
     * then undoes the shift so later drawing is unaffected.
     */
    public static final void drawBackdrop(Graphics g) {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.translate(GameCanvas.tableOffsetX, 0);
        g.drawImage(GameCanvas.boardImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.translate(-GameCanvas.tableOffsetX, 0);
    }

    /**
     * Splits on '|' or on a CR LF pair; a lone CR or LF stays in the text. Empty pieces between
     * separators are kept, but a trailing separator adds nothing. "a||b" gives three lines with an
     * empty middle one, "a|" gives one line, and "" gives an empty array.
     */
    public static final String[] splitLines(String text) {
        Vector lines = new Vector();
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '|' || (text.charAt(i) == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n')) {
                lines.addElement(text.substring(start, i));
                // Skips the LF so that the next line starts after the whole pair.
                if (text.charAt(i) == '\r') {
                    i++;
                }
                start = i + 1;
            }
        }
        if (start < text.length()) {
            lines.addElement(text.substring(start));
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Draws the cue's aim guide from the point (GameCanvas.centerX, centerY) to a point 75 table
     * units away, scaled to screen pixels and cut at the right and bottom screen edges. Up to
     * three parallel strokes one pixel apart are drawn so the line looks thicker; the angle band
     * decides which shifts are used.
     */
    public static final void drawAimLine(Graphics g) {
        int angle = GameCanvas.atan2Fixed(GameCanvas.aimVector[1], GameCanvas.aimVector[0]);
        int offsetX1 = 0;
        int offsetY1 = 0;
        int offsetX2 = 0;
        int offsetY2 = 0;
        boolean twoLines = false;
        // Each angle band picks the pixel shift of the first stroke and, where twoLines is set,
        // that of a second stroke. Outside 10 to 245, a single stroke moved down one pixel is
        // used.
        if (angle >= 10 && angle <= 245) {
            if (angle < 52) {
                twoLines = true;
                offsetX1 = 1;
                offsetY1 = 1;
                offsetX2 = 1;
            } else if (angle < 74) {
                offsetX1 = 1;
            } else if (angle < 117) {
                twoLines = true;
                offsetX1 = 1;
                offsetY1 = -1;
                offsetY2 = -1;
            } else if (angle < 138) {
                offsetY1 = -1;
            } else if (angle < 181) {
                twoLines = true;
                offsetX1 = -1;
                offsetY1 = -1;
                offsetX2 = -1;
            } else if (angle < 202) {
                offsetX1 = -1;
            } else {
                twoLines = true;
                offsetX1 = -1;
                offsetY1 = 1;
                offsetY2 = 1;
            }
        } else {
            offsetY1 = 1;
        }
        // Adds 128, half of the 256 steps per turn that lookupSin uses. The sine is subtracted
        // because screen y grows downward. Each product is shifted right by 14 to drop the
        // fixed-point fraction before it is added to the center.
        int sinIdx = angle + 128;
        int endX = GameCanvas.centerX + (GameCanvas.lookupCos(sinIdx) * 75 >> 14);
        int endY = GameCanvas.centerY - (lookupSin(sinIdx) * 75 >> 14);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.clipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(11567184);
        // Table coordinates become screen pixels through x * 22 / 9 + initialOffset and y * 174 /
        // 71 + 5, the same mapping drawGameView and drawBallHighlight use. Example: centerX 45
        // gives 110 + initialOffset.
        lineX1 = GameCanvas.centerX * 22 / 9 + GameCanvas.initialOffset + offsetX1;
        lineY1 = GameCanvas.centerY * 174 / 71 + 5 + offsetY1;
        lineX2 = endX * 22 / 9 + GameCanvas.initialOffset + offsetX1;
        lineY2 = endY * 174 / 71 + 5 + offsetY1;
        try {
            // Past the right edge, the end moves to where the line meets x = 240; if that crossing
            // lies above or below the screen, it moves to where the line meets y = 0 or y = 320
            // instead. Example: from (100, 200) toward (300, 100), crossY = 200 - 140 * 100 / 200
            // = 130, so the stroke ends at (239, 130).
            if (lineX2 > 240) {
                crossY = lineY1 - (240 - lineX1) * (lineY1 - lineY2) / (lineX2 - lineX1);
                if (crossY >= 0 && crossY <= 320) {
                    g.drawLine(lineX1, lineY1, 239, crossY);
                } else if (crossY < 0) {
                    crossX = lineX1 + lineY1 * (lineX2 - lineX1) / (lineY1 - lineY2);
                    g.drawLine(lineX1, lineY1, crossX, 0);
                } else {
                    crossX = (320 - lineY1) * (lineX2 - lineX1) / (lineY2 - lineY1) + lineX1;
                    g.drawLine(lineX1, lineY1, crossX - 1, 319);
                }
            } else if (lineY2 > 320) {
                crossX = lineX1 + (320 - lineY1) * (lineX2 - lineX1) / (lineY2 - lineY1);
                if (crossX >= 0 && crossX <= 240) {
                    g.drawLine(lineX1, lineY1, crossX, 319);
                } else if (crossX < 0) {
                    crossY = lineY1 + lineX1 * (lineY2 - lineY1) / (lineX1 - lineX2);
                    g.drawLine(lineX1, lineY1, 0, crossY);
                }
            } else {
                g.drawLine(lineX1, lineY1, lineX2, lineY2);
            }
        } catch (Exception ex) {
            // Integer division throws ArithmeticException when the two endpoints share the
            // coordinate being divided by. It is printed here and only this stroke is skipped.
            System.out.println("debug =   " + ex);
        }
        // The second stroke uses offsetX2 and offsetY2 with the same edge cutting.
        if (twoLines) {
            lineX3 = GameCanvas.centerX * 22 / 9 + GameCanvas.initialOffset + offsetX2;
            lineY3 = GameCanvas.centerY * 174 / 71 + 5 + offsetY2;
            lineX4 = endX * 22 / 9 + GameCanvas.initialOffset + offsetX2;
            lineY4 = endY * 174 / 71 + 5 + offsetY2;
            try {
                if (lineX4 > 240) {
                    crossY = lineY3 - (240 - lineX3) * (lineY3 - lineY4) / (lineX4 - lineX3);
                    if (crossY >= 0 && crossY <= 320) {
                        g.drawLine(lineX3, lineY3, 239, crossY);
                    } else if (crossY < 0) {
                        crossX = lineX3 + lineY3 * (lineX4 - lineX3) / (lineY3 - lineY4);
                        g.drawLine(lineX3, lineY3, crossX, 0);
                    } else {
                        crossX = (320 - lineY3) * (lineX4 - lineX3) / (lineY4 - lineY3) + lineX3;
                        g.drawLine(lineX3, lineY3, crossX - 1, 319);
                    }
                } else if (lineY4 > 320) {
                    crossX = lineX3 + (320 - lineY3) * (lineX4 - lineX3) / (lineY4 - lineY3);
                    if (crossX >= 0 && crossX <= 240) {
                        g.drawLine(lineX3, lineY3, crossX, 319);
                    } else if (crossX < 0) {
                        crossY = lineY3 + lineX3 * (lineY4 - lineY3) / (lineX3 - lineX4);
                        g.drawLine(lineX3, lineY3, 0, crossY);
                    }
                } else {
                    g.drawLine(lineX3, lineY3, lineX4, lineY4);
                }
            } catch (Exception ex) {
                System.out.println("debug =   " + ex);
            }
        }
        // The third stroke has no shift, so three strokes are drawn in the twoLines bands and two
        // in the others.
        lineX0 = GameCanvas.centerX * 22 / 9 + GameCanvas.initialOffset;
        lineY0 = GameCanvas.centerY * 174 / 71 + 5;
        lineX5 = endX * 22 / 9 + GameCanvas.initialOffset;
        lineY5 = endY * 174 / 71 + 5;
        try {
            if (lineX5 > 240) {
                crossY = lineY0 - (240 - lineX0) * (lineY0 - lineY5) / (lineX5 - lineX0);
                if (crossY >= 0 && crossY <= 320) {
                    g.drawLine(lineX0, lineY0, 239, crossY);
                } else if (crossY < 0) {
                    crossX = lineX0 + lineY0 * (lineX5 - lineX0) / (lineY0 - lineY5);
                    g.drawLine(lineX0, lineY0, crossX, 0);
                } else {
                    crossX = (320 - lineY0) * (lineX5 - lineX0) / (lineY5 - lineY0) + lineX0;
                    g.drawLine(lineX0, lineY0, crossX - 1, 319);
                }
            } else if (lineY5 > 320) {
                crossX = lineX0 + (320 - lineY0) * (lineX5 - lineX0) / (lineY5 - lineY0);
                if (crossX >= 0 && crossX <= 240) {
                    g.drawLine(lineX0, lineY0, crossX, 319);
                } else if (crossX < 0) {
                    crossY = lineY0 + lineX0 * (lineY5 - lineY0) / (lineX0 - lineX5);
                    g.drawLine(lineX0, lineY0, 0, crossY);
                }
            } else {
                g.drawLine(lineX0, lineY0, lineX5, lineY5);
            }
        } catch (Exception ex) {
            System.out.println("debug =   " + ex);
        }
    }

    /**
     * Draws a shaded ball in GameCanvas.palette colors, using radius as both the width and the
     * height of the circle. Indices above 8 get a palette[0] base with a 5-pixel band in their own
     * color; the others are solid. Two smaller, lighter circles offset down and right form the
     * highlight.
     */
    public static final void drawBall(Graphics g, int cellIndex, int x, int y, int radius) {
        g.setClip(x, y, radius, radius);
        // Each channel of highlight is a quarter of the distance from the ball's color to white.
        // It is masked per channel so shifted bits cannot spill into the next channel, and adding
        // it twice stays within 255. Example: a channel of 0x40 gives 0xBF >> 2 = 0x2F, so the two
        // layers are 0x6F and 0x9E.
        int complement = 0xffffff - GameCanvas.palette[cellIndex];
        int highlight = 0xff0000 & (0xff0000 & complement) >> 2 | 0xff00 & (0xff00 & complement) >> 2 | 0xff & (0xff & complement) >> 2;
        // Draw base ball
        if (cellIndex > 8) {
            g.setColor(GameCanvas.palette[0]);
        } else {
            g.setColor(GameCanvas.palette[cellIndex]);
        }
        g.fillArc(x, y, radius, radius, 0, 360);
        // Draw stripe for solid/stripe balls
        if (cellIndex > 8) {
            // Narrows the clip to a 5-pixel band through the middle, so the second fill paints
            // only the stripe.
            g.setClip(x, y + (radius >> 1) - 2, radius, 5);
            g.setColor(GameCanvas.palette[cellIndex]);
            g.fillArc(x, y, radius, radius, 0, 360);
        }
        // Highlight layers
        g.setColor(GameCanvas.palette[cellIndex] + highlight);
        g.fillArc(x + 1, y + 1, radius - 4, radius - 4, 0, 360);
        g.setColor(GameCanvas.palette[cellIndex] + (highlight << 1));
        g.fillArc(x + 2, y + 2, radius - 7, radius - 7, 0, 360);
    }

    public static final void fillScreen(Graphics g, int color) {
        g.setColor(color);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Draws a panel with white top and bottom edges. The fill starts one row below the outline's
     * top and stops one row above its bottom, covering the left side, while the column at x +
     * width stays white.
     */
    public static final void drawButton(Graphics g, int x, int y, int width, int height, int fillColor) {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(16777215);
        g.drawRect(x, y, width, height - 1);
        g.setColor(fillColor);
        g.fillRect(x, y + 1, width, height - 2);
    }

    /**
     * Black screen with the loading text centered horizontally, its top at mid-height.
     */
    static void drawLoading(Graphics g) {
        int cx = GameCanvas.screenWidth >> 1;
        int cy = GameCanvas.screenHeight >> 1;
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(16777215);
        g.drawString("加载中……", cx, cy, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Bonus summary after a match. Four rows (texts 86 to 89) each pair a count from
     * counters[0][k] with an amount from counters[1][k]. Then come the sum of those amounts (text
     * 90) and the money total gameParams[3] (text 81). The 8 by 10 grid of 32-pixel tiles covers
     * 256 by 320 pixels.
     */
    static void drawResultScreen(Graphics g) {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        for (int col = 0; col < 8; col++) {
            for (int row = 0; row < 10; row++) {
                g.drawImage(GameCanvas.imgTile, 32 * col, 32 * row, Graphics.LEFT | Graphics.TOP);
            }
        }
        g.setColor(16777215);
        g.drawString(textTable[7][1], 120, 8, Graphics.TOP | Graphics.HCENTER);
        int total = 0;
        int yPos = 35;
        for (int k = 0; k < 4; k++) {
            g.drawString(textTable[7][86 + k] + " x" + GameCanvas.counters[0][k], 40, yPos, 0);
            g.drawString(": " + textTable[7][0] + GameCanvas.counters[1][k], 140, yPos, 0);
            total += GameCanvas.counters[1][k];
            yPos += 20;
        }
        g.drawString(textTable[7][90], 40, yPos, 0);
        g.drawString(": " + textTable[7][0] + total, 140, yPos, 0);
        yPos += 20;
        g.drawString(textTable[7][81], 40, yPos, 0);
        g.drawString(": " + textTable[7][0] + GameCanvas.gameParams[3], 140, yPos, 0);
        drawTileClipped(g, 3, GameCanvas.screenHeight - 15, 25, 13, 0, GameCanvas.ftImage, 20);
    }

    /**
     * Outlines the active area on the table in the color the caller has set, shifted right by
     * tableOffsetX. In mode 1, and only while isActive, it draws a line with the lower half of an
     * ellipse beneath it. Otherwise it draws a rectangle from top down to 27 pixels above the
     * bottom. Example: when inactive, top is 27, and on a 320-high screen the rectangle is 266
     * high.
     */
    public static final void drawSelectionBox(Graphics s) {
        s.translate(GameCanvas.tableOffsetX, 0);
        if (GameCanvas.mode == 1) {
            if (GameCanvas.isActive) {
                s.setClip(15, 196, 140, 90);
                s.drawLine(68, 223, 123, 223);
                s.drawArc(68, 201, 55, 52, 180, 180);
            }
        } else {
            int top;
            if (GameCanvas.isActive) {
                top = 224;
            } else {
                top = 27;
            }
            s.setClip(30, top, 131, GameCanvas.screenHeight - 27 - top + 1);
            s.drawRect(30, top, 130, GameCanvas.screenHeight - 27 - top);
        }
        s.translate(-GameCanvas.tableOffsetX, 0);
    }

    /**
     * Pulses the selection color. Each call moves every RGB channel of currentColor half the
     * remaining distance plus one toward targetColor, which never overshoots. Once the two match,
     * targetColor swaps between textColor and fillColor and the fade turns back. Example: a
     * channel going from 0 to 255 passes 128, 192, 224, 240, 248, 252, 254, 255.
     */
    public static final void drawColorFade(Graphics g) {
        if (GameCanvas.targetColor == GameCanvas.currentColor) {
            GameCanvas.targetColor = (GameCanvas.targetColor != GameCanvas.textColor) ? GameCanvas.textColor : GameCanvas.fillColor;
        } else {
            int[] target = {(GameCanvas.targetColor & 0xff0000) >> 16, (GameCanvas.targetColor & 0xff00) >> 8, GameCanvas.targetColor & 0xff};
            int[] current = {(GameCanvas.currentColor & 0xff0000) >> 16, (GameCanvas.currentColor & 0xff00) >> 8, GameCanvas.currentColor & 0xff};
            for (int m = 0; m < 3; m++) {
                if (current[m] < target[m]) {
                    current[m] += (target[m] - current[m] >> 1) + 1;
                } else if (current[m] > target[m]) {
                    current[m] -= (current[m] - target[m] >> 1) + 1;
                }
            }
            GameCanvas.currentColor = current[0] << 16 | current[1] << 8 | current[2];
        }
        g.setColor(GameCanvas.currentColor);
        drawSelectionBox(g);
    }

    /**
     * Draws a list of textTable[7] rows under an optional title; entries follow the layout of
     * caseLabels, whose last four bytes hold the title index and the highlighted row. selectedIdx
     * -1 stands for the row count. When the row count exceeds selectedIdx, only the highlighted
     * row and its neighbors are drawn, with arrows above and below; otherwise every row is drawn.
     * A startY of -1 centers the block on the 320-pixel screen.
     */
    public static final void drawTextPage(Graphics g, byte[] entries, boolean drawFrame, int startY, int selectedIdx) {
        int total = entries.length - 4;
        byte b0 = entries[total + 0];
        byte b3 = entries[total + 3];
        if (selectedIdx == -1) {
            selectedIdx = total;
        }
        int titleBlockHeight = 0;
        int titleHeight = 0;
        String titleText = null;
        if (b0 != -1) {
            titleText = textTable[7][b0];
            // Text 21 asks whether to retry; with cursorMode 1, the remaining count gameParams[5]
            // and text 22 are appended on a new line.
            if (GameCanvas.cursorMode == 1 && b0 == 21) {
                if (!titleText.equals("")) {
                    titleText = titleText + "|";
                }
                titleText = titleText + GameCanvas.gameParams[5];
                titleText = titleText + textTable[7][22];
            }
            // Each title line takes 20 pixels, plus 5 below the title. Example: a one-line title
            // and two rows give 25 + 40 = 65, so a startY of -1 becomes (320 - 65) / 2 = 127.
            titleBlockHeight = GameCanvas.countLines(titleText) * 20 + 5;
            titleHeight = 0 + titleBlockHeight;
        }
        int totalHeight = titleHeight + 20 * total;
        if (startY == -1) {
            startY = (320 - totalHeight) / 2;
        }
        if (drawFrame) {
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            for (int col = 0; col < 3; col++) {
                for (int row = 0; row < 6; row++) {
                    g.drawImage(GameCanvas.imgTile, 96 * col, 64 * row, Graphics.LEFT | Graphics.TOP);
                }
            }
            drawButton(g, 0, startY - 3, GameCanvas.screenWidth, totalHeight + 4, 0);
        }
        // In the scrolled layout, the up arrow takes the first 20 pixels.
        if (total > selectedIdx) {
            drawImageAt(g, 120, startY + 5, GameCanvas.triangleImage);
            startY += 20;
        }
        if (b0 != -1) {
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.setColor(16777215);
            g.setFont(GameCanvas.smallFont);
            String[] titleLines = splitLines(titleText);
            for (int line = 0; line < titleLines.length; line++) {
                g.drawString(titleLines[line], 120, startY + 20 * line, Graphics.TOP | Graphics.HCENTER);
            }
            startY += titleBlockHeight;
        }
        int loopStart;
        int loopEnd;
        // In the scrolled layout, i runs from one before to one after the highlighted row. Index
        // -1 shows the last row and index total shows the first, so the list appears to wrap.
        if (total <= selectedIdx) {
            loopStart = 0;
            loopEnd = total - 1;
        } else {
            loopStart = b3 - 1;
            loopEnd = b3 + 1;
        }
        for (int i = loopStart; i <= loopEnd; i++) {
            // Highlight band: a grey fill with lighter lines just above and below the row.
            if (i == entries[total + 3]) {
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                g.setColor(4473958);
                g.fillRect(0, startY - 1, GameCanvas.screenWidth, 20);
                g.setColor(10066380);
                g.drawLine(0, startY - 2, GameCanvas.screenWidth, startY - 2);
                g.drawLine(0, startY + 20 - 2, GameCanvas.screenWidth, startY + 20 - 2);
            }
            byte entryId;
            if (i < 0) {
                entryId = entries[total - 1];
            } else if (i >= total) {
                entryId = entries[0];
            } else {
                entryId = entries[i];
            }
            String entryText = textTable[7][entryId];
            // Entries 12 and 13 get an on/off suffix from entries 72 and 73. Entry 12 follows
            // musicOn, which also gates playMusic. Entry 13 follows showGuideLines, which gates the
            // guide lines in drawGameView.
            if (entryId == 12) {
                entryText = entryText + textTable[7][(GameCanvas.musicOn ? 72 : 73)];
            } else if (entryId == 13) {
                entryText = entryText + textTable[7][(GameCanvas.showGuideLines ? 72 : 73)];
            }
            g.setColor(16777215);
            g.setFont(GameCanvas.smallFont);
            String[] lines = splitLines(entryText);
            for (int line = 0; line < lines.length; line++) {
                g.drawString(lines[line], 120, line * 20 + startY - 2, Graphics.TOP | Graphics.HCENTER);
            }
            startY += 20;
        }
        if (total > selectedIdx) {
            drawImageCentered(g, 120, startY, GameCanvas.triangleImage);
        }
    }

    /**
     * Character select screen: a ping-pong animated figure above a carousel of nine slots, then
     * the soft-key labels. Each call advances pageIndex and any running slide, so the animation
     * speed follows the repaint rate. GameCanvas.running is false during a slide and is set back
     * to true when the slide finishes.
     */
    public static void drawCharSelect(Graphics g) {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        for (int col = 0; col < 3; col++) {
            for (int row = 0; row < 6; row++) {
                g.drawImage(GameCanvas.imgTile, 96 * col, 64 * row, Graphics.LEFT | Graphics.TOP);
            }
        }
        g.drawImage(GameCanvas.frameImages[5], 0, 16, Graphics.LEFT | Graphics.TOP);
        drawShadowText(g, "选择一名角色", 120, 17, Graphics.TOP | Graphics.HCENTER);
        if (pageIndex < frameTable[0].length - 1) {
            pageIndex++;
        } else {
            pageIndex = 0;
        }
        menuIndex = frameTable[0][pageIndex];
        // The figure frame is the group of four in frameTable[1] picked by menuIndex, drawn from
        // frameImages[0] and centered at x 120.
        drawSpriteClipped(g, frameTable[1][4 * menuIndex], frameTable[1][1 + 4 * menuIndex], frameTable[1][2 + 4 * menuIndex],
                frameTable[1][3 + 4 * menuIndex], 120 - frameTable[1][2 + 4 * menuIndex] / 2, menuTop - 17, GameCanvas.frameImages[0]);
        if (spinCounter > 0) {
            if (spinLeft) {
                spinOffset -= 10;
            } else {
                spinOffset += 10;
            }
            spinCounter++;
            GameCanvas.running = false;
            if (spinCounter >= 7) {
                GameCanvas.running = true;
                spinCounter = 0;
                spinOffset = -122;
                // A left rotation moves the first entry to the end, so {6, 7, 8, 0, ...} becomes
                // {7, 8, 0, ..., 6}; a right rotation does the reverse. Combined with spinOffset
                // snapping back to -122, the slots seem to keep sliding.
                if (spinLeft) {
                    int first = slotOrder[0];
                    for (int slot = 0; slot < slotOrder.length - 1; slot++) {
                        slotOrder[slot] = slotOrder[slot + 1];
                    }
                    slotOrder[slotOrder.length - 1] = first;
                } else {
                    int last = slotOrder[slotOrder.length - 1];
                    for (int slot = slotOrder.length - 1; slot >= 1; slot--) {
                        slotOrder[slot] = slotOrder[slot - 1];
                    }
                    slotOrder[0] = last;
                }
            }
        }
        for (int m = 0; m < slotOrder.length; m++) {
            if (slotOrder[m] != -1) {
                drawBallImage(g, spinOffset + 54 * m, menuTop);
            }
        }
        drawMenuItems(g);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(16777215);
        drawShadowText(g, "确认", 2, 300, Graphics.TOP | Graphics.LEFT);
        drawShadowText(g, "取消", 200, 300, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Copies the source rectangle (bgX, bgY, bgW, bgH) of the image to (destX, destY). It draws
     * the whole image offset and clips to the destination, leaving the clip narrowed.
     */
    public static final void drawSpriteClipped(Graphics g, int bgX, int bgY, int bgW, int bgH, int destX, int destY, Image backdropImage) {
        g.setClip(destX, destY, bgW, bgH);
        g.drawImage(backdropImage, destX - bgX, destY - bgY, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Draws the slot frame image at (x, y) with a full-screen clip.
     */
    public static void drawBallImage(Graphics g, int x, int y) {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.drawImage(GameCanvas.bgImage3, x, y, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * For each carousel slot, GameCanvas.isOptionEnabled decides what is drawn. A disabled slot
     * shows frame animFrame of frameTable[2] from puzzleImage, centered in the 52-pixel slot. An
     * enabled slot shows portrait cell slotOrder[m] from bgImage4, inset 7 pixels, with the name
     * at textTable[7][101 + slotOrder[m]] below it. phase records how far the last slot got, and
     * an exception prints that value.
     */
    public static void drawMenuItems(Graphics g) {
        int phase = 0;
        try {
            for (int m = 0; m < slotOrder.length; m++) {
                if (!GameCanvas.isOptionEnabled(slotOrder[m])) {
                    phase = 1;
                    drawSpriteClipped(g, frameTable[2][4 * animFrame], frameTable[2][1 + 4 * animFrame], frameTable[2][2 + 4 * animFrame],
                            frameTable[2][3 + 4 * animFrame], spinOffset + m * 54 + 26 - frameTable[2][2 + 4 * animFrame] / 2, menuTop + 20,
                            GameCanvas.puzzleImage);
                    phase = 3;
                } else {
                    drawTileClipped(g, spinOffset + 54 * m + 7, menuTop + 7, 38, 47, slotOrder[m], GameCanvas.bgImage4, 20);
                    phase = 4;
                    g.setClip(spinOffset + 54 * m, menuTop + 57, 52, 20);
                    drawShadowText(g, textTable[7][101 + slotOrder[m]], spinOffset + 54 * m + 26, menuTop + 54, Graphics.TOP | Graphics.HCENTER);
                    phase = 5;
                }
            }
            if (animFrame < 11) {
                animFrame++;
            } else {
                animFrame = 0;
            }
        } catch (Exception ex) {
            System.out.println("debug= " + phase);
        }
    }

    /**
     * Two bytes, low byte first: 0x34 then 0x12 give 0x1234. A read failure is printed and yields
     * 0.
     */
    public static final short readShort(DataInputStream in) {
        try {
            return (short)(in.readUnsignedByte() | in.readUnsignedByte() << 8);
        } catch (IOException ex) {
            System.out.println("readShort: " + ex);
            return 0;
        }
    }

    /**
     * Resources are named by number under /res, so resourceId 3 opens /res/3. The path is
     * absolute, so it resolves from the application root whichever class loads it.
     */
    public static final DataInputStream openResource(int resourceId) {
        String resourcePath = "/res/" + String.valueOf(resourceId);
        return new DataInputStream(resourcePath.getClass().getResourceAsStream(resourcePath));
    }

    /**
     * Reads chunk chunkIndex of a numbered resource laid out as a 2-byte count, then count 4-byte
     * little-endian offsets measured from the end of that table, then the data. A chunk runs from
     * its own offset to the next one, so chunkIndex must be below count - 1. Example: count 3 with
     * offsets 0, 10, 25 gives chunk 1 as 15 bytes starting 10 bytes into the data. Any failure is
     * printed and null is returned.
     */
    public static final byte[] readResourceBytes(int resourceId, int chunkIndex) {
        DataInputStream dataInputStream = openResource(resourceId);
        byte[] chunk = null;
        short chunkCount = readShort(dataInputStream);
        try {
            dataInputStream.skipBytes(4 * chunkIndex);
            int chunkStart = readInt(dataInputStream);
            int chunkEnd = readInt(dataInputStream) - chunkStart;
            // After two offsets have been read, the stream is 2 + 4 * (chunkIndex + 2) bytes in.
            // Skipping the rest of the table plus chunkStart lands on the chunk.
            dataInputStream.skipBytes(4 * (chunkCount - chunkIndex - 2) + chunkStart);
            chunk = new byte[chunkEnd];
            dataInputStream.readFully(chunk);
            dataInputStream.close();
        } catch (Exception ex) {
            System.out.println("readResourceBytes: " + ex);
        }
        return chunk;
    }

    /**
     * Four bytes, least significant first; a failure is printed and yields 0.
     */
    public static final int readInt(DataInputStream in) {
        try {
            return in.readUnsignedByte()
                | in.readUnsignedByte() << 8
                | in.readUnsignedByte() << 16
                | in.readUnsignedByte() << 24;
        } catch (IOException ex) {
            System.out.println("readInt: " + ex);
            return 0;
        }
    }

    /**
     * Writes a boolean as one byte, 1 or 0.
     */
    public static final void writeBool(ByteArrayOutputStream bos, boolean value) {
        bos.write(value ? 1 : 0);
    }

    /**
     * Any nonzero byte reads as true. At end of data, read() returns -1, which also reads as true.
     */
    public static final boolean readBool(ByteArrayInputStream bis) {
        return bis.read() != 0;
    }

    /**
     * Little-endian, matching readIntLE and readInt: 258 is written as 2, 1, 0, 0.
     */
    public static final void writeInt(ByteArrayOutputStream bos, int value) {
        bos.write(value & 0xFF);
        bos.write((value >> 8) & 0xFF);
        bos.write((value >> 16) & 0xFF);
        bos.write((value >> 24) & 0xFF);
    }

    /**
     * At end of data each read() returns -1, whose low byte is 0xFF, so an exhausted stream yields
     * -1.
     */
    public static final int readIntLE(ByteArrayInputStream bis) {
        return (bis.read() & 0xFF)
                | ((bis.read() & 0xFF) << 8)
                | ((bis.read() & 0xFF) << 16)
                | ((bis.read() & 0xFF) << 24);
    }

    /**
     * writeUTF writes a 2-byte length followed by modified UTF-8. DataOutputStream writes straight
     * through to its underlying stream, so in saveRecords these bytes fall in order between the
     * bytes written directly.
     */
    public static final void writeString(DataOutputStream dos, String value) {
        try {
            dos.writeUTF(value);
        } catch (IOException ex) {
            System.out.println("writeString error: " + ex);
        }
    }

    /**
     * Reads the writeUTF form; on failure it prints the error and returns null.
     */
    public static final String readString(DataInputStream dis) {
        try {
            return dis.readUTF();
        } catch (IOException ex) {
            System.out.println("readString error: " + ex);
            return null;
        }
    }

    /**
     * Writes settings and progress into one byte array, in the order loadRecords reads them. The
     * layout is six flags, six ints of gameParams, three rows of scoreTable[n][1], [2] and [0]
     * each followed by its UTF name, then the charPending flag and optionsMask. Ints and names go
     * into the same byte stream, so they form one sequence. Any field added here needs a matching
     * read at the same position in loadRecords.
     */
    public static final void saveRecords() {
        ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteOutputStream);
        writeBool(byteOutputStream, GameCanvas.musicOn);
        writeBool(byteOutputStream, GameCanvas.showGuideLines);
        writeBool(byteOutputStream, GameCanvas.isFinished);
        writeBool(byteOutputStream, lockE);
        writeBool(byteOutputStream, lockD);
        writeBool(byteOutputStream, lockB);
        for (int n = 0; n < 6; n++) {
            writeInt(byteOutputStream, GameCanvas.gameParams[n]);
        }
        for (int n2 = 0; n2 < 3; n2++) {
            writeInt(byteOutputStream, GameCanvas.scoreTable[n2][1]);
            writeInt(byteOutputStream, GameCanvas.scoreTable[n2][2]);
            writeInt(byteOutputStream, GameCanvas.scoreTable[n2][0]);
            writeString(dataOutputStream, GameCanvas.levelNames[n2]);
        }
        writeBool(byteOutputStream, GameCanvas.charPending);
        writeInt(byteOutputStream, GameCanvas.optionsMask);
        byte[] imageBytes = byteOutputStream.toByteArray();
        // The old store is deleted and reopened with create set, and the bytes are added as a
        // record. An exception from any of these steps is printed and the remaining steps are
        // skipped.
        try {
            RecordStore.deleteRecordStore("3WINPool");
            RecordStore recordStore;
            (recordStore = RecordStore.openRecordStore("3WINPool", true)).addRecord(imageBytes, 0, imageBytes.length);
            recordStore.closeRecordStore();
        } catch (Exception ex) {
            System.out.println("saveRecords error: " + ex);
        }
    }

    /**
     * Opens the store, creating it if absent. If it holds a record, record 1 is read field by
     * field in saveRecords' order. Otherwise defaults are set: music and guide lines on,
     * GameCanvas.resetParams, and the score table from chunk 5 of resource 1. The names come from
     * texts 58 to 60, charPending is set, and optionsMask gets 7, its three low bits. An exception
     * is printed, and fields assigned before it keep their new values.
     */
    public static final void loadRecords() {
        try {
            RecordStore recordStore;
            if ((recordStore = RecordStore.openRecordStore("3WINPool", true)).getNumRecords() != 0) {
                ByteArrayInputStream byteInputStream = new ByteArrayInputStream(recordStore.getRecord(1));
                DataInputStream dataInputStream = new DataInputStream(byteInputStream);
                GameCanvas.musicOn = readBool(byteInputStream);
                GameCanvas.showGuideLines = readBool(byteInputStream);
                GameCanvas.isFinished = readBool(byteInputStream);
                lockE = readBool(byteInputStream);
                lockD = readBool(byteInputStream);
                lockB = readBool(byteInputStream);
                for (int n = 0; n < 6; n++) {
                    GameCanvas.gameParams[n] = readIntLE(byteInputStream);
                }
                for (int n2 = 0; n2 < 3; n2++) {
                    GameCanvas.scoreTable[n2][1] = readIntLE(byteInputStream);
                    GameCanvas.scoreTable[n2][2] = readIntLE(byteInputStream);
                    GameCanvas.scoreTable[n2][0] = readIntLE(byteInputStream);
                    GameCanvas.levelNames[n2] = readString(dataInputStream);
                }
                GameCanvas.charPending = readBool(byteInputStream);
                GameCanvas.optionsMask = readIntLE(byteInputStream);
            } else {
                GameCanvas.musicOn = true;
                GameCanvas.showGuideLines = true;
                GameCanvas.isFinished = false;
                GameCanvas.resetParams();
                // Each of the three rows in the chunk takes six bytes: a 4-byte int read by
                // GameCanvas.readIntBE, then one byte each for scoreTable[i][0] and
                // scoreTable[i][2].
                byte[] scoreData = readResourceBytes(1, 5);
                int pos = 0;
                for (int i = 0; i < 3; i++) {
                    GameCanvas.scoreTable[i][1] = GameCanvas.readIntBE(scoreData, pos);
                    pos += 4;
                    GameCanvas.scoreTable[i][0] = scoreData[pos++];
                    GameCanvas.scoreTable[i][2] = scoreData[pos++];
                    GameCanvas.levelNames[i] = textTable[7][58 + i];
                }
                GameCanvas.charPending = true;
                GameCanvas.optionsMask = 7;
            }
            recordStore.closeRecordStore();
        } catch (Exception ex) {
            System.out.println("loadRecords error: " + ex);
        }

    }

    /**
     * Builds the MIDI player once; later calls do nothing while GameCanvas.player is set. A loop
     * count of -1 repeats the track indefinitely, and realize plus prefetch acquire its resources
     * before the first start. Errors are printed.
     */
    public static void loadMusic() {
        Object helpData = null;

        try {
            if (GameCanvas.player == null) {
                DataInputStream inputStream = new DataInputStream("".getClass().getResourceAsStream("/res/player.mid"));

                GameCanvas.player = Manager.createPlayer(inputStream, "audio/midi");
                GameCanvas.player.setLoopCount(-1);
                GameCanvas.player.realize();
                GameCanvas.player.prefetch();

                if (GameCanvas.player != null) {
                    inputStream.close();
                    helpData = null;
                    System.gc();
                }
            }
        } catch (Exception ex) {
            System.out.println("load musci source err is " + ex);
        }
    }

    public static final void playMusic() {
        try {
            // musicOn is the music setting (text entry 12), so music starts only when that setting
            // is on.
            if (GameCanvas.musicOn) {
                GameCanvas.player.start();
            }
        } catch (MediaException ex) {
            System.out.println("play music error: " + ex);
        }
    }

    /**
     * Stops the player regardless of musicOn; a MediaException is printed.
     */
    public static final void stopMusic() {
        try {
            GameCanvas.player.stop();
        } catch (MediaException ex) {
            System.out.println("stop music error: " + ex);
        }
    }

    /**
     * Sine from a quarter-wave table. The angle is taken modulo 256, so 64 steps make a quarter
     * turn, and the other three quarters reuse sinTable by mirroring and negating. Example: 100
     * gives sinTable[28] and 200 gives -sinTable[56]. Steps 64 and 192 read sinTable[64], so the
     * table needs at least 65 entries.
     */
    public static final int lookupSin(int angle) {
        int idx;
        if (((idx = (angle & 0xff))) < 64) {
            return GameCanvas.sinTable[idx];
        }
        if (idx < 128) {
            return GameCanvas.sinTable[128 - idx];
        }
        if (idx < 192) {
            return -GameCanvas.sinTable[idx - 128];
        }
        return -GameCanvas.sinTable[256 - idx];
    }

    /**
     * Clears the cue ball pair's state before drawGameView traces the shot: the collision count,
     * cooldown, reload time, force and spin all go to zero. A nonzero speed becomes 1228800, which
     * is 75 shifted left by 14 in the scale the drawGameView comment describes; a zero speed stays
     * zero.
     */
    public static final void resetBallState() {
        GameCanvas.collisionCount = 0;
        GameCanvas.cueBall.pair.cooldown = 0;
        GameCanvas.cueBall.pair.reloadTime = 0;
        GameCanvas.setVec2XY(GameCanvas.cueBall.pair.force, 0, 0);
        GameCanvas.cueBall.pair.spin = 0;
        if (GameCanvas.cueBall.pair.speed != 0) {
            GameCanvas.cueBall.pair.speed = 1228800;
        }
    }

    /**
     * Loads images, then saved or default records, then lookup tables, the palette, sprites and
     * tracks. sinTable and sqrtTable are loaded before GameCanvas.initTables runs. The first loop
     * releases ball images 3 to 18 and the second reloads each of them, so every call reloads all
     * sixteen. An exception is printed and the remaining steps are skipped.
     */
    public static final void loadAssets() {
        try {
            GameCanvas.cellImages[1] = GameCanvas.loadImage("hand");
            GameCanvas.slotImage = GameCanvas.loadImage("select/BG4");
            for (int i = 3; i <= 18; i++) {
                if (GameCanvas.cellImages[i] != null) {
                    GameCanvas.cellImages[i] = null;
                }
            }
            for (int i = 3; i <= 18; i++) {
                if (GameCanvas.cellImages[i] == null) {
                    GameCanvas.cellImages[i] = GameCanvas.loadImage("ball/" + i);
                }
            }
            loadRecords();
            GameCanvas.sinTable = GameCanvas.loadIntArray(3);
            GameCanvas.sqrtTable = GameCanvas.loadIntArray(4);
            GameCanvas.initTables();
            GameCanvas.palette = GameCanvas.loadIntArray(1);
            GameCanvas.bgStateA = new ZoneCar(512, null);
            GameCanvas.headSprite = new ZoneCar(512, new AnimatedSprite(5, 3, 1));
            GameCanvas.headSprite.type = 66;
            GameCanvas.headSprite.controller.setOrigin(36, 93);
            GameCanvas.loadTrack(3);
            GameCanvas.loadTrack(0);
            GameCanvas.partnerSprite = GameCanvas.eightBall;
        } catch (Exception ex) {
            System.out.println("loadAssets() error: " + ex);
        }
    }

    /**
     * Traces the shot and draws the guide lines, both on the table and in the inset magnifier,
     * when showGuideLines is set. Positions are whole units shifted left by 14 with y pointing up,
     * so screen y uses the negated value.
     */
    public static final void drawGameView(Graphics g) {
        int m = 0;
        int advanceResult = 1000;
        boolean hasContact = false;
        int contactX = 0;
        int contactY = 0;
        resetBallState();
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // The loop runs ZoneCar.advance on the shadow list and repeats only while advance sets
        // blockedMask again. A hit always sets m to at least 1, which stops the loop. A negative
        // result resets advanceResult to 1000 for the next attempt.
        ZoneCar.blockedMask = 1;
        while (ZoneCar.blockedMask != 0 && m < 1) {
            ZoneCar.blockedMask = 0;
            if ((advanceResult = ZoneCar.advance(ZoneCar.shadowList, advanceResult, true)) >= 0) {
                // When pairSecond has category 1, the struck ball's path is drawn 10 velocity
                // steps ahead of pairFirst. The cue ball is also moved half a unit (8192) further
                // from pairFirst on each axis where it already lies on that side.
                if (ZoneCar.pairSecond.category == 1) {
                    int targetX = ZoneCar.pairFirst.posX + ZoneCar.pairFirst.velocity[0] * 10;
                    int targetY = ZoneCar.pairFirst.posY + ZoneCar.pairFirst.velocity[1] * 10;
                    if (GameCanvas.cueBall.pair.posY < ZoneCar.pairFirst.posY) {
                        GameCanvas.cueBall.pair.posY -= 8192;
                    }
                    if (GameCanvas.cueBall.pair.posX > ZoneCar.pairFirst.posX) {
                        GameCanvas.cueBall.pair.posX += 8192;
                    }
                    if (GameCanvas.showGuideLines) {
                        g.setColor(16777215);
                        g.drawLine(((targetX >> 14) + GameCanvas.tableOffsetX) * 22 / 9 + GameCanvas.initialOffset, (-targetY >> 14) * 174 / 71 + 5 + 4, ZoneCar.pairFirst.controller.originX * 22 / 9 + GameCanvas.initialOffset - 1, ZoneCar.pairFirst.controller.originY * 174 / 71 + 5);
                    }
                }
                // Categories 1, 8 and 16 yield a contact point: the cue position minus 40960 (2.5
                // units), shifted to whole units, with y negated, then held to at least 9 in x and
                // 8 in y. Any other category ends the loop without a contact point.
                if (ZoneCar.pairSecond.category == 1 || ZoneCar.pairSecond.category == 8 || ZoneCar.pairSecond.category == 16) {
                    int scratchX = GameCanvas.cueBall.pair.posX - 40960 >> 14;
                    int scratchY = -GameCanvas.cueBall.pair.posY - 40960 >> 14;
                    contactX = scratchX;
                    if (scratchX < 9) {
                        contactX = 9;
                    }
                    contactY = scratchY;
                    if (scratchY < 8) {
                        contactY = 8;
                    }
                    hasContact = true;
                } else {
                    m = 1;
                }
                m++;
            } else {
                advanceResult = 1000;
            }
        }
        // On the table, this draws a line from the cue ball's sprite origin to the contact point
        // and a ring marking the contact. A cue ball faster than one unit that hit something other
        // than category 1 also gets a short line along its velocity. With no contact, a single
        // line runs to the traced position.
        if (GameCanvas.showGuideLines) {
            g.setColor(GameCanvas.palette[0]);
            if (hasContact) {
                g.drawLine((contactX + GameCanvas.tableOffsetX) * 22 / 9 + GameCanvas.initialOffset + 5, contactY * 174 / 71 + 5 + 4 + 3, GameCanvas.cueBall.controller.originX * 22 / 9 + GameCanvas.initialOffset, GameCanvas.cueBall.controller.originY * 174 / 71 + 5);
                ZoneCar ballSprite = GameCanvas.cueBall.pair;
                if (ballSprite.speed > 16384 && ZoneCar.pairSecond.category != 1) {
                    int projX = ballSprite.posX + ballSprite.velocity[0] * 10;
                    int projY = ballSprite.posY + ballSprite.velocity[1] * 10;
                    g.drawLine(((projX >> 14) + GameCanvas.tableOffsetX) * 22 / 9 + GameCanvas.initialOffset, (-projY >> 14) * 174 / 71 + 5 + 4, (contactX + GameCanvas.tableOffsetX) * 22 / 9 + GameCanvas.initialOffset + 3, contactY * 174 / 71 + 5 + 4 + 2);
                }
                g.setColor(49216);
                g.fillArc((contactX + GameCanvas.tableOffsetX) * 22 / 9 + GameCanvas.initialOffset + 1, contactY * 174 / 71 + 5 + 2, 9, 9, 0, 360);
                g.setColor(16777215);
                g.drawArc((contactX + GameCanvas.tableOffsetX) * 22 / 9 + GameCanvas.initialOffset + 1, contactY * 174 / 71 + 5 + 2, 8, 8, 0, 360);
            } else {
                g.drawLine(((GameCanvas.cueBall.pair.posX >> 14) + GameCanvas.tableOffsetX) * 22 / 9 + GameCanvas.initialOffset + 2, (-GameCanvas.cueBall.pair.posY >> 14) * 174 / 71 + 0 + 4, GameCanvas.cueBall.controller.originX * 22 / 9 + 2 + GameCanvas.initialOffset, GameCanvas.cueBall.controller.originY * 174 / 71 + 5);
            }
            // Inset: the box is filled first, and everything drawn next is clipped to it.
            g.setColor(1423660);
            g.fillRect(clipX, clipY, clipW, clipH);
            if (hasContact) {
                // aimX and aimY are the point the inset centers on; the x mapping uses -71 in
                // place of initialOffset.
                aimX = (contactX + GameCanvas.tableOffsetX) * 22 / 9 - 71 + 5;
                aimY = contactY * 174 / 71 + 5 + 7;
            } else {
                aimX = ((GameCanvas.cueBall.pair.posX >> 14) + GameCanvas.tableOffsetX) * 22 / 9 - 71;
                aimY = (-GameCanvas.cueBall.pair.posY >> 14) * 174 / 71 + 5;
            }

            int offsetX, offsetY;
            // The offset moves (aimX, aimY) to the inset's center, but stops at the edges so the
            // inset shows nothing beyond them. Example: aimX 100 with tableOffsetX 0 gives offsetX
            // = 7 + 24 - 100 = -69, putting that point at x 31, the inset's middle. aimX 10 is
            // within 24 of the left edge, so offsetX stays at clipX - tableOffsetX.
            if (aimX - GameCanvas.tableOffsetX < clipW / 2) {
                offsetX = clipX - GameCanvas.tableOffsetX;
            } else if (screenW - aimX < clipW / 2) {
                offsetX = clipX + clipW - (screenW - aimX) - aimX;
            } else {
                offsetX = clipX + clipW / 2 - aimX;
            }
            if (aimY < clipH / 2) {
                offsetY = clipY;
            } else if (screenH - aimY < clipH / 2) {
                offsetY = clipY + clipH - (screenH - aimY) - aimY;
            } else {
                offsetY = clipY + clipH / 2 - aimY;
            }

            // With the origin moved, the sprites are redrawn, and rendering is true for that
            // updateSprites call only. The clip is then set to the inset in the moved coordinates,
            // so the pocket arcs, rail rectangle and guide lines stay inside it.
            g.translate(offsetX, offsetY);
            rendering = true;

            GameCanvas.updateSprites();
            rendering = false;
            g.setClip(clipX - offsetX, clipY - offsetY, clipW, clipH);
            g.setColor(16777215);

            g.drawArc(78, 17, 15, 15, 0, 270);// 左
            g.drawArc(screenW - 24, 17, 15, 15, 270, 270);
            g.drawArc(76, screenH / 2 - 7, 15, 15, 60, 240);// 中
            g.drawArc(screenW - 23, screenH / 2 - 7, 15, 15, 240, 240);
            g.drawArc(77, screenH - 21 - 12, 15, 15, 90, 270);// 下
            g.drawArc(screenW - 26, screenH - 21 - 12, 15, 15, 180, 270);
            g.drawRect(87, 26, 133, screenH - 52);
            // Same target-ball line as on the table, now in inset coordinates and in the struck
            // ball's color. In mode 1 that is palette[1] below type 8, palette[3] above 8 and
            // palette[8] for 8; in other modes it is the palette entry of the ball's type. The
            // half-unit cue nudge is applied here a second time.
            if (ZoneCar.pairSecond.category == 1) {
                int targetX = ZoneCar.pairFirst.posX + ZoneCar.pairFirst.velocity[0] * 10;
                int targetY = ZoneCar.pairFirst.posY + ZoneCar.pairFirst.velocity[1] * 10;
                if (GameCanvas.cueBall.pair.posY < ZoneCar.pairFirst.posY) {
                    GameCanvas.cueBall.pair.posY -= 8192;
                }
                if (GameCanvas.cueBall.pair.posX > ZoneCar.pairFirst.posX) {
                    GameCanvas.cueBall.pair.posX += 8192;
                }
                if (GameCanvas.showGuideLines) {
                    if (GameCanvas.mode != 1) {
                        g.setColor(GameCanvas.palette[ZoneCar.pairFirst.type]);
                    } else if (ZoneCar.pairFirst.type < 8) {
                        g.setColor(GameCanvas.palette[1]);
                    } else if (ZoneCar.pairFirst.type > 8) {
                        g.setColor(GameCanvas.palette[3]);
                    } else {
                        g.setColor(GameCanvas.palette[8]);
                    }
                    g.drawLine(((targetX >> 14) + GameCanvas.tableOffsetX) * 22 / 9 - 71, (-targetY >> 14) * 174 / 71 + 5, ZoneCar.pairFirst.controller.originX * 22 / 9 - 71, ZoneCar.pairFirst.controller.originY * 174 / 71 + 5);
                }

            }
            g.setColor(16777215);
            if (hasContact) {
                ZoneCar ballSprite = GameCanvas.cueBall.pair;
                if (ballSprite.speed > 16384) {
                    int projX = ballSprite.posX + ballSprite.velocity[0] * 10;
                    int projY = ballSprite.posY + ballSprite.velocity[1] * 10;
                    g.drawLine(((projX >> 14) + GameCanvas.tableOffsetX) * 22 / 9 - 71, (-projY >> 14) * 174 / 71 + 5, (contactX + GameCanvas.tableOffsetX) * 22 / 9 - 71 + 5, contactY * 174 / 71 + 5 + 7);
                }
                g.drawLine((contactX + GameCanvas.tableOffsetX) * 22 / 9 - 71 + 5, contactY * 174 / 71 + 5 + 7, GameCanvas.cueBall.controller.originX * 22 / 9 - 71, GameCanvas.cueBall.controller.originY * 174 / 71 + 5);
                g.setColor(49216);
                g.fillArc((contactX + GameCanvas.tableOffsetX) * 22 / 9 - 71, (contactY + 1) * 174 / 71 + 5, 10, 10, 0, 360);
                g.setColor(16777215);
                g.drawArc((contactX + GameCanvas.tableOffsetX) * 22 / 9 - 71, (contactY + 1) * 174 / 71 + 5, 9, 9, 0, 360);
            } else {
                g.drawLine(aimX, aimY, GameCanvas.cueBall.controller.originX * 22 / 9 - 71, GameCanvas.cueBall.controller.originY * 174 / 71 + 5);
            }
            // Restores the origin, then draws the back icon in the strip left of the table and,
            // while dealing, player 0's ball style.
            g.translate(-offsetX, -offsetY);
            g.setClip(0, 0, GameCanvas.tableOffsetX, GameCanvas.screenHeight);
            g.drawImage(GameCanvas.backIcon, 0, 0, 0);
            if (GameCanvas.dealing) {
                drawBall(g, GameCanvas.playerStyles[0], 42, 45, 9);
            }
            // The cue ball's speed is zeroed only in this guide-line branch; with guide lines off,
            // it keeps the value resetBallState left.
            GameCanvas.cueBall.pair.speed = 0;
        }
    }

    /**
     * Draws the cue-tip icon inside the left panel, shifted by aimVector2 scaled by 1.2 with 14
     * fraction bits dropped; a component of 16384 gives 19660 >> 14 = 1 pixel. Normally the cue
     * uses anchor 17 (TOP | HCENTER). In preview it is flipped top to bottom through
     * drawImageAnchored with anchor 33 (BOTTOM | HCENTER).
     */
    public static final void drawCueIndicator(Graphics g) {
        int cueDeltaX = GameCanvas.aimVector2[0] * 12 / 10 >> 14;
        int cueDeltaY = GameCanvas.aimVector2[1] * 12 / 10 >> 14;
        g.setClip(6, 152, 45, 40);
        g.drawImage(GameCanvas.apIcon, 27 + cueDeltaX, 153 + cueDeltaY + 17, 20);
        g.setClip(0, 152, 56, 90);
        if (!GameCanvas.isPreview) {
            g.drawImage(GameCanvas.cueIcon, 28 + cueDeltaX + 1, 155 + cueDeltaY + 10 + 17, 17);
        } else {
            drawImageAnchored(g, GameCanvas.cueIcon, 28 + cueDeltaX + 2, 155 + cueDeltaY + 10, 33, 16384);
        }
    }

    /**
     * Walks the parent chain from the cue ball, labelling each ball whose arrived flag is clear
     * with its type number. The walk stops at null or at the first type above 15.
     */
    public static final void drawBallNumbers(Graphics g) {
        ZoneCar ball = GameCanvas.cueBall.parent;
        while (ball != null && ball.type <= 15) {
            if (!ball.arrived) {
                g.setColor(16777215);
                g.setClip(ball.controller.originX, ball.controller.originY - 2, 10, 10);
                g.drawString(Integer.toString(ball.type), ball.controller.originX, ball.controller.originY - 2, 0);
            }
            ball = ball.parent;
        }
    }

    /**
     * Draws a blinking ring around balls[ballIndex]. The fade step matches drawColorFade, but
     * currentColor is then replaced by one of two fixed colors picked by bit 2 of blinkPhase.
     * blinkPhase counts 0 to 8, so phases 4 to 7 use the second color and the other five phases
     * use the first.
     */
    public static final void drawBallHighlight(Graphics g, int ballIndex) {
        if (GameCanvas.targetColor == GameCanvas.currentColor) {
            GameCanvas.targetColor = (GameCanvas.targetColor != GameCanvas.textColor) ? GameCanvas.textColor : GameCanvas.fillColor;
        } else {
            int[] target = {(GameCanvas.targetColor & 0xff0000) >> 16, (GameCanvas.targetColor & 0xff00) >> 8, GameCanvas.targetColor & 0xff};
            int[] current = {(GameCanvas.currentColor & 0xff0000) >> 16, (GameCanvas.currentColor & 0xff00) >> 8, GameCanvas.currentColor & 0xff};
            for (int k = 0; k < 3; k++) {
                if (current[k] < target[k]) {
                    current[k] += (target[k] - current[k] >> 1) + 1;
                } else if (current[k] > target[k]) {
                    current[k] -= (current[k] - target[k] >> 1) + 1;
                }
            }
            GameCanvas.currentColor = current[0] << 16 | current[1] << 8 | current[2];
        }
        GameCanvas.currentColor = ((GameCanvas.blinkPhase & 4) == 0) ? 8491373 : 15200986;
        GameCanvas.blinkPhase = (GameCanvas.blinkPhase != 8) ? (GameCanvas.blinkPhase + 1) : 0;
        g.setColor(GameCanvas.currentColor);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // The ring starts 2 table units up and left of the ball's origin and uses the same 22/9
        // and 174/71 scale as the aim guide.
        g.drawArc((GameCanvas.balls[ballIndex].controller.originX - 2) * 22 / 9 + GameCanvas.initialOffset, (GameCanvas.balls[ballIndex].controller.originY - 2) * 174 / 71 + 5 + 1, 8, 8, 0, 360);
    }

    /**
     * Result banner on a 20-pixel strip at y 90: text 83 (you lost) when moveKind is nonzero,
     * otherwise text 82 (you won), followed by the $ amount bonusPoints.
     */
    public static final void drawStatus(Graphics g) {
        String modeLabel = textTable[7][(GameCanvas.moveKind != 0 ? 83 : 82)];
        drawButton(g, 0, 90, GameCanvas.screenWidth, 20, 0);
        g.setColor(16777215);
        g.drawString(modeLabel + textTable[7][0] + GameCanvas.bonusPoints, 120, 90, 17);
    }

    /**
     * Eight menu rows 17 pixels apart starting at y 175; the selected row is shifted right by
     * menuSlideX. The cue image is clipped to a 3-pixel strip on the selected row.
     */
    public static void drawMenuList(Graphics g) {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.drawImage(GameCanvas.doneImage, 0, 0, 0);
        // The title bobs on the y values in wobbleOffsets, indexed by logoFrame. The eight row
        // labels are cells 0 to 7 of imgMenuBg.
        g.drawImage(GameCanvas.imgTitle, 18, wobbleOffsets[GameCanvas.logoFrame], Graphics.LEFT | Graphics.TOP);
        g.setColor(13946136);
        for (int m = 0; m < 8; m++) {
            int topY = 175 + 17 * m;
            if (m == GameCanvas.cursorIndex) {
                drawTileClipped(g, 36 + GameCanvas.menuSlideX, topY, 55, 13, m, GameCanvas.imgMenuBg, 20);
            } else {
                drawTileClipped(g, 36, topY, 55, 13, m, GameCanvas.imgMenuBg, 20);
            }
        }
        // The cue image is revealed only as a 3-pixel strip 5 pixels below the selected row's top,
        // at the x given by menuXOffsets[dealRoll].
        g.setClip(menuXOffsets[GameCanvas.dealRoll] + 20, GameCanvas.cursorIndex * 17 + 180, 133, 3);
        g.drawImage(GameCanvas.imgCue, menuXOffsets[GameCanvas.dealRoll] + 20, GameCanvas.cursorIndex * 17 + 180, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Warns, in the shown string, that restarting resets all coins to their defaults, with both
     * soft-key cells in the bottom corners.
     */
    public static void drawResetWarning(Graphics g) {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        for (int k = 0; k < 3; k++) {
            for (int m = 0; m < 6; m++) {
                g.drawImage(GameCanvas.imgTile, 96 * k, 64 * m, Graphics.LEFT | Graphics.TOP);
            }
        }
        drawButton(g, 0, 86, GameCanvas.screenWidth, 40, 0);
        g.setColor(16777215);
        String[] lines = splitLines("请注意，重新开始后所有|金币会还原成默认值！");
        for (int line = 0; line < lines.length; line++) {
            g.drawString(lines[line], GameCanvas.screenWidth >> 1, line * 19 + 87, Graphics.TOP | Graphics.HCENTER);
        }
        drawTileClipped(g, 3, GameCanvas.screenHeight - 15, 25, 13, 0, GameCanvas.ftImage, 20);
        drawTileClipped(g, GameCanvas.screenWidth - 28, GameCanvas.screenHeight - 15, 25, 13, 1, GameCanvas.ftImage, 20);
    }

    /**
     * Four rows 35 pixels apart, starting at y 45. Row 0 always shows label cell 0. Row 1 shows
     * cell 1 only with lockD, and rows 2 and 3 show cells 2 and 3 only with lockB; otherwise the
     * locked-mode text appears in red. On the cursor row, blinkPhase counts 0 to 4: in phases 2
     * and 3 the pointer is red and 8 pixels further right, otherwise it is yellow.
     */
    public static void drawSettingsMenu(Graphics g) {
        g.setFont(GameCanvas.smallFont);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        for (int m = 0; m < 3; m++) {
            for (int n = 0; n < 6; n++) {
                g.drawImage(GameCanvas.imgTile, 96 * m, 64 * n, Graphics.LEFT | Graphics.TOP);
            }
        }
        g.drawImage(GameCanvas.backImage, 120, 0, Graphics.TOP | Graphics.HCENTER);
        drawTileClipped(g, 97, 5, 56, 13, 1, GameCanvas.frameImages[1], 20);
        for (int row = 0; row < 4; row++) {
            g.setClip(60, 45 + 35 * row, 240, 25);
            g.drawImage(GameCanvas.frameImages[5], 120, 45 + 35 * row, Graphics.TOP | Graphics.HCENTER);
        }
        drawTileClipped(g, 95, 50, 62, 14, 0, GameCanvas.frameImages[3], 20);
        // The text below is limited to a 176 by 220 area.
        g.setClip(0, 0, 176, 220);
        g.setColor(16711680);
        if (lockD) {
            drawTileClipped(g, 95, 85, 62, 14, 1, GameCanvas.frameImages[3], 20);
        } else {
            g.drawString("锁定模式", 100, 83, Graphics.TOP | Graphics.LEFT);
        }
        if (lockB) {
            drawTileClipped(g, 95, 120, 62, 14, 2, GameCanvas.frameImages[3], 20);
            drawTileClipped(g, 95, 155, 62, 14, 3, GameCanvas.frameImages[3], 20);
        } else {
            g.drawString("锁定模式", 100, 118, Graphics.TOP | Graphics.LEFT);
            g.drawString("锁定模式", 100, 153, Graphics.TOP | Graphics.LEFT);
        }

        g.setClip(22, 44 + 35 * GameCanvas.cursorIndex, 240, 28);
        if ((GameCanvas.blinkPhase & 2) != 0) {
            g.setColor(16711680);
            g.drawImage(GameCanvas.frameImages[0], 50, 49 + 35 * GameCanvas.cursorIndex, Graphics.LEFT | Graphics.TOP);
        } else {
            g.setColor(16776960);
            g.drawImage(GameCanvas.frameImages[0], 42, 49 + 35 * GameCanvas.cursorIndex, Graphics.LEFT | Graphics.TOP);
        }
        g.drawRect(57, 44 + 35 * GameCanvas.cursorIndex, 121, 26);
        GameCanvas.blinkPhase = ((GameCanvas.blinkPhase != 4) ? (GameCanvas.blinkPhase + 1) : 0);
        drawTileClipped(g, 3, GameCanvas.screenHeight - 15, 25, 13, 0, GameCanvas.ftImage, 20);
        drawTileClipped(g, GameCanvas.screenWidth - 28, GameCanvas.screenHeight - 15, 25, 13, 1, GameCanvas.ftImage, 20);
    }

    /**
     * Purchase menu. If at least two of lockE, lockD and lockB are set, it offers two rows, the
     * first priced from GameCanvas.lastKey. Otherwise it offers three rows, priced from
     * pieceSelector and lastKey. The cursor blink and soft keys work as in drawSettingsMenu, and
     * any exception is printed.
     */
    public static void drawPaymentMenu(Graphics g) {
        try {
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            for (int m = 0; m < 3; m++) {
                for (int n = 0; n < 6; n++) {
                    g.drawImage(GameCanvas.imgTile, 96 * m, 64 * n, Graphics.LEFT | Graphics.TOP);
                }
            }
            for (int n2 = 0; n2 < menuLevel + 1; n2++) {
                g.setClip(13, 45 + 35 * n2, 120, 25);
                g.drawImage(GameCanvas.frameImages[5], 13, 45 + 35 * n2, Graphics.LEFT | Graphics.TOP);
            }
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            if ((lockE && lockD) || (lockE && lockB) || (lockD && lockB)) {
                menuLevel = 1;
                g.setColor(16777215);
                g.drawString("开启所有功能", 38, 47, Graphics.TOP | Graphics.LEFT);
                g.drawString("退出付费界面", 38, 82, Graphics.TOP | Graphics.LEFT);
                g.drawString("" + GameCanvas.lastKey + "元", 148, 50, Graphics.TOP | Graphics.LEFT);
            } else {
                menuLevel = 2;
                g.setColor(16777215);
                g.drawString("解除模式限制", 38, 47, Graphics.TOP | Graphics.LEFT);
                g.drawString("开启所有功能", 38, 82, Graphics.TOP | Graphics.LEFT);
                g.drawString("退出付费界面", 38, 117, Graphics.TOP | Graphics.LEFT);
                g.drawString("" + GameCanvas.pieceSelector + "元", 148, 50, Graphics.TOP | Graphics.LEFT);
                g.drawString("" + GameCanvas.lastKey + "元", 148, 85, Graphics.TOP | Graphics.LEFT);
            }
            g.setClip(7, 44 + 35 * GameCanvas.cursorIndex, 130, 28);
            if ((GameCanvas.blinkPhase & 2) != 0) {
                g.setColor(16711680);
                g.drawImage(GameCanvas.frameImages[0], 15, 49 + 35 * GameCanvas.cursorIndex, Graphics.LEFT | Graphics.TOP);
            } else {
                g.setColor(16776960);
                g.drawImage(GameCanvas.frameImages[0], 7, 49 + 35 * GameCanvas.cursorIndex, Graphics.LEFT | Graphics.TOP);
            }
            g.drawRect(12, 44 + 35 * GameCanvas.cursorIndex, 121, 26);
            GameCanvas.blinkPhase = ((GameCanvas.blinkPhase != 4) ? (GameCanvas.blinkPhase + 1) : 0);
            drawTileClipped(g, 3, GameCanvas.screenHeight - 15, 25, 13, 0, GameCanvas.ftImage, 20);
            drawTileClipped(g, GameCanvas.screenWidth - 28, GameCanvas.screenHeight - 15, 25, 13, 1, GameCanvas.ftImage, 20);
        } catch (Exception ex) {
            System.out.println("message draw err: " + ex);
        }
    }

    /**
     * Prompt saying the message could not be sent and asking whether to resend it, with both soft
     * keys.
     */
    public static void drawSmsRetry(Graphics g) {
        for (int m = 0; m < 3; m++) {
            for (int n = 0; n < 6; n++) {
                g.drawImage(GameCanvas.imgTile, 96 * m, 64 * n, Graphics.LEFT | Graphics.TOP);
            }
        }
        g.setColor(16777215);
        g.drawString("由于网络延迟或者余额", GameCanvas.screenWidth / 2, 30, Graphics.TOP | Graphics.HCENTER);
        g.drawString("不足，发送短信失败。", GameCanvas.screenWidth / 2, 50, Graphics.TOP | Graphics.HCENTER);
        g.drawString("是否重发该短信？   ", GameCanvas.screenWidth / 2, 70, Graphics.TOP | Graphics.HCENTER);
        drawTileClipped(g, 3, GameCanvas.screenHeight - 15, 25, 13, 0, GameCanvas.ftImage, 20);
        drawTileClipped(g, GameCanvas.screenWidth - 28, GameCanvas.screenHeight - 15, 25, 13, 1, GameCanvas.ftImage, 20);
    }

    /**
     * Confirms the message was sent, with only the left soft key.
     */
    public static void drawSendSuccess(Graphics g) {
        try {
            for (int m = 0; m < 3; m++) {
                for (int n = 0; n < 6; n++) {
                    g.drawImage(GameCanvas.imgTile, 96 * m, 64 * n, Graphics.LEFT | Graphics.TOP);
                }
            }
            drawTileClipped(g, 3, GameCanvas.screenHeight - 15, 25, 13, 0, GameCanvas.ftImage, 20);
            g.setColor(16777215);
            g.drawString("发送成功!", 120, 80, Graphics.TOP | Graphics.HCENTER);
        } catch (Exception ex) {
            System.out.println("W_MESS_FINSH err: " + ex);
        }
    }

    /**
     * Trial-status notice over four centered lines, 20 pixels apart.
     */
    public static void drawTrialNotice(Graphics g) {
        for (int k = 0; k < 3; k++) {
            for (int m = 0; m < 6; m++) {
                g.drawImage(GameCanvas.imgTile, 96 * k, 64 * m, Graphics.LEFT | Graphics.TOP);
            }
        }
        drawTileClipped(g, 3, GameCanvas.screenHeight - 15, 25, 13, 0, GameCanvas.ftImage, 20);
        drawTileClipped(g, GameCanvas.screenWidth - 28, GameCanvas.screenHeight - 15, 25, 13, 1, GameCanvas.ftImage, 20);
        g.setClip(0, 0, 240, 320);
        g.setColor(16777215);
        g.drawString("您的游戏处于试玩状态", 120, 40, Graphics.TOP | Graphics.HCENTER);
        g.drawString("，如果您喜欢这个游戏", 120, 60, Graphics.TOP | Graphics.HCENTER);
        g.drawString("，请发短信开启更多功", 120, 80, Graphics.TOP | Graphics.HCENTER);
        g.drawString("能或直接购买正式版本。", 120, 100, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Same layout as drawSettingsMenu moved down 62 pixels, with all four rows shown and the same
     * blinking cursor.
     */
    public static void drawOptionsMenu(Graphics g) {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        for (int n = 0; n < 3; n++) {
            for (int n2 = 0; n2 < 6; n2++) {
                g.drawImage(GameCanvas.imgTile, 96 * n, 64 * n2, Graphics.LEFT | Graphics.TOP);
            }
        }
        g.drawImage(GameCanvas.backImage, 120, 0, Graphics.TOP | Graphics.HCENTER);
        drawTileClipped(g, 97, 5, 56, 13, 1, GameCanvas.frameImages[1], 20);
        for (int n3 = 0; n3 < 4; n3++) {
            g.setClip(60, 45 + 35 * n3 + 62, 240, 25);
            g.drawImage(GameCanvas.frameImages[5], 120, 45 + 35 * n3 + 62, Graphics.TOP | Graphics.HCENTER);
            drawTileClipped(g, 95, 50 + 35 * n3 + 62, 62, 14, n3, GameCanvas.frameImages[3], 20);
        }
        g.setClip(22, 44 + 35 * GameCanvas.cursorIndex + 62, 240, 28);
        if ((GameCanvas.blinkPhase & 2) != 0) {
            g.setColor(16711680);
            g.drawImage(GameCanvas.frameImages[0], 50, 49 + 35 * GameCanvas.cursorIndex + 62, Graphics.LEFT | Graphics.TOP);
        } else {
            g.setColor(16776960);
            g.drawImage(GameCanvas.frameImages[0], 42, 49 + 35 * GameCanvas.cursorIndex + 62, Graphics.LEFT | Graphics.TOP);
        }
        g.drawRect(57, 44 + 35 * GameCanvas.cursorIndex + 62, 121, 26);
        GameCanvas.blinkPhase = ((GameCanvas.blinkPhase != 4) ? (GameCanvas.blinkPhase + 1) : 0);
        drawTileClipped(g, 3, GameCanvas.screenHeight - 15, 25, 13, 0, GameCanvas.ftImage, 20);
        drawTileClipped(g, GameCanvas.screenWidth - 28, GameCanvas.screenHeight - 15, 25, 13, 1, GameCanvas.ftImage, 20);
    }

    /**
     * Shows help page menuLabels[menuIndex] in a box sized 20 pixels per line and centered
     * vertically; lines are drawn 19 pixels apart, starting 3 pixels below the box top. The up
     * arrow appears when an earlier page exists, the down arrow when a later one does.
     */
    public static void drawHelpPage(Graphics g) {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        for (int k = 0; k < 3; k++) {
            for (int m = 0; m < 6; m++) {
                g.drawImage(GameCanvas.imgTile, 96 * k, 64 * m, Graphics.LEFT | Graphics.TOP);
            }
        }
        int textHeight = 20 * GameCanvas.countLines(GameCanvas.menuLabels[GameCanvas.menuIndex]);
        int top = (GameCanvas.screenHeight - textHeight) / 2;
        drawButton(g, 0, top, GameCanvas.screenWidth, textHeight, 0);
        g.setColor(16777215);
        g.setFont(GameCanvas.smallFont);
        String[] lines = splitLines(GameCanvas.menuLabels[GameCanvas.menuIndex]);
        for (int line = 0; line < lines.length; line++) {
            g.drawString(lines[line], 8, line * 19 + top + 3, Graphics.TOP | Graphics.LEFT);
        }
        if (GameCanvas.menuIndex > 0) {
            drawImageAt(g, 120, top - 2, GameCanvas.triangleImage);
        }
        if (GameCanvas.menuIndex < GameCanvas.menuLabels.length - 1) {
            drawImageCentered(g, 120, top + textHeight + 1, GameCanvas.triangleImage);
        }
        drawTileClipped(g, 3, GameCanvas.screenHeight - 15, 25, 13, 0, GameCanvas.ftImage, 20);
    }

    /**
     * Help menu: title text 8 and three rows (texts 38 to 40), 20 pixels per row from y 85. Row
     * cursorIndex is highlighted with the same grey band as in drawTextPage.
     */
    public static void drawMatchMenu(Graphics g) {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        for (int k = 0; k < 3; k++) {
            for (int m = 0; m < 6; m++) {
                g.drawImage(GameCanvas.imgTile, 96 * k, 64 * m, Graphics.LEFT | Graphics.TOP);
            }
        }
        g.setColor(16777215);
        g.drawRect(0, 58, GameCanvas.screenWidth, 88);
        g.setColor(0);
        g.fillRect(0, 59, GameCanvas.screenWidth, 87);
        g.setColor(16777215);
        g.drawString(textTable[7][8], 120, 61, Graphics.TOP | Graphics.HCENTER);
        g.setColor(4473958);
        int rowY = GameCanvas.cursorIndex * 20;
        g.fillRect(0, rowY + 85, GameCanvas.screenWidth, 20);
        g.setColor(10066380);
        g.drawLine(0, rowY + 84, GameCanvas.screenWidth, rowY + 84);
        g.drawLine(0, rowY + 104, GameCanvas.screenWidth, rowY + 104);
        g.setColor(16777215);
        for (int n = 0; n < 3; n++) {
            g.drawString(textTable[7][38 + n], 120, n * 20 + 85, Graphics.TOP | Graphics.HCENTER);
        }
        drawTileClipped(g, 3, GameCanvas.screenHeight - 15, 25, 13, 0, GameCanvas.ftImage, 20);
        drawTileClipped(g, GameCanvas.screenWidth - 28, GameCanvas.screenHeight - 15, 25, 13, 1, GameCanvas.ftImage, 20);
    }
    
    /**
     * Match intro. The left portrait tableIds[0] is drawn as is and the right portrait tableIds[1]
     * mirrored through drawTileRegion, each framed by imgPanels[2] and labelled with its name. The
     * right caption is text 97 when choiceCounts[1] is -1, otherwise text 99.
     */
    static void drawVersusScreen(Graphics vb) {
        vb.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        for (int col = 0; col < 3; col++) {
            for (int row = 0; row < 6; row++) {
                vb.drawImage(GameCanvas.imgTile, 96 * col, 64 * row, Graphics.LEFT | Graphics.TOP);
            }
        }
        vb.drawImage(GameCanvas.imgPanels[1], 0, 100, Graphics.LEFT | Graphics.TOP);
        drawTileClipped(vb, 25, 138, 38, 47, GameCanvas.tableIds[0], GameCanvas.slotImage, 20);
        vb.setClip(24, 135, 40, 52);
        vb.drawImage(GameCanvas.imgPanels[2], 24, 135, Graphics.LEFT | Graphics.TOP);
        drawTileRegion(vb, 177, 138, 38, 47, GameCanvas.tableIds[1], GameCanvas.slotImage, 20);
        vb.setClip(176, 135, 40, 52);
        vb.drawImage(GameCanvas.imgPanels[2], 176, 135, Graphics.LEFT | Graphics.TOP);
        vb.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        vb.setColor(16777215);
        drawShadowText(vb, GameCanvas.tableNames[0], 27, 117, Graphics.TOP | Graphics.LEFT);
        drawShadowText(vb, textTable[7][96], 23, 186, Graphics.TOP | Graphics.LEFT);
        drawShadowText(vb, GameCanvas.tableNames[1], 177, 117, Graphics.TOP | Graphics.LEFT);
        if (GameCanvas.choiceCounts[1] == -1) {
            drawShadowText(vb, textTable[7][97], 175, 189, Graphics.TOP | Graphics.LEFT);
        } else {
            drawShadowText(vb, textTable[7][99], 177, 186, Graphics.TOP | Graphics.LEFT);
        }
        // The top panel drops in: introStep grows by 4 per frame and is added to initialCounter,
        // so the drop speeds up. The frame that passes 72 draws at that larger value; later frames
        // stay at 58 + 72.
        int panelY = 58;
        if (GameCanvas.initialCounter < 72) {
            GameCanvas.initialCounter += (GameCanvas.introStep += 4);
            panelY += GameCanvas.initialCounter;
        } else {
            panelY += 72;
        }
        vb.drawImage(GameCanvas.imgPanels[0], 120, panelY, Graphics.TOP | Graphics.HCENTER);
        drawTileClipped(vb, 3, GameCanvas.screenHeight - 15, 25, 13, 0, GameCanvas.ftImage, 20);
    }

    /**
     * Leaderboard with three rows 30 pixels apart. Each row has a rank label (texts 55 to 57), a
     * name from levelNames and a $ score from scoreTable[k][1]. The title image is clipped to the
     * top 18 pixels.
     */
    static void drawGameMenu(Graphics g) {
        g.setColor(16777215);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        for (int k = 0; k < 3; k++) {
            for (int m = 0; m < 6; m++) {
                g.drawImage(GameCanvas.imgTile, 96 * k, 64 * m, Graphics.LEFT | Graphics.TOP);
            }
        }
        g.drawImage(GameCanvas.backImage, 120, 0, Graphics.TOP | Graphics.HCENTER);
        g.setClip(0, 0, GameCanvas.screenWidth, 18);
        g.drawImage(GameCanvas.frameImages[1], GameCanvas.screenWidth >> 1, 5, Graphics.TOP | Graphics.HCENTER);
        drawTileClipped(g, 20, 48, 27, 13, 0, GameCanvas.frameImages[2], 20);
        drawTileClipped(g, 102, 48, 27, 13, 1, GameCanvas.frameImages[2], 20);
        drawTileClipped(g, 190, 48, 27, 13, 2, GameCanvas.frameImages[2], 20);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        for (int k = 0; k < 3; k++) {
            drawShadowText(g, textTable[7][55 + k], 28, 76 + 30 * k, Graphics.TOP | Graphics.LEFT);
            drawShadowText(g, GameCanvas.levelNames[k], 92, 76 + 30 * k, Graphics.TOP | Graphics.LEFT);
            drawShadowText(g, textTable[7][0] + GameCanvas.scoreTable[k][1], 169, 76 + 30 * k, Graphics.TOP | Graphics.LEFT);
        }
        drawTileClipped(g, GameCanvas.screenWidth - 28, GameCanvas.screenHeight - 15, 25, 13, 1, GameCanvas.ftImage, 20);
    }

    /**
     * Draws black text first, then white text one pixel right and down on top of it, so a dark
     * edge shows up and left. The color is left white.
     */
    public static void drawShadowText(Graphics g, String label, int x, int y, int anchor) {
        g.setColor(0);
        g.drawString(label, x, y, anchor);
        g.setColor(16777215);
        g.drawString(label, x + 1, y + 1, anchor);
    }

    /**
     * Credits text, one line per '|' piece, 19 pixels apart from y 20.
     */
    static void drawAboutScreen(Graphics g) {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        for (int k = 0; k < 3; k++) {
            for (int m = 0; m < 6; m++) {
                g.drawImage(GameCanvas.imgTile, 96 * k, 64 * m, Graphics.LEFT | Graphics.TOP);
            }
        }
        g.setColor(16777215);
        String[] lines = splitLines("游戏名称:随身桌球|内容提供:示例工作室|发行商|示例发行有限公司|客服电话:|000-00000000|客服邮箱:|info@publisher.example");
        for (int line = 0; line < lines.length; line++) {
            g.drawString(lines[line], 20, line * 19 + 20, Graphics.TOP | Graphics.LEFT);
        }
        drawTileClipped(g, GameCanvas.screenWidth - 28, GameCanvas.screenHeight - 15, 25, 13, 1, GameCanvas.ftImage, 20);
    }

    static void drawTextDialog(Graphics g) {
        // The line count is taken from the text before formatPlaceholder fills it in.
        int lines = GameCanvas.countLines(GameCanvas.dialogLines[GameCanvas.scrollPos]);

        if (GameCanvas.demoMode || GameCanvas.subMode != 4 && GameCanvas.subMode != 5) {
            GameCanvas.updateSprites();
        }

        if (GameCanvas.phaseStarted) {
            drawCueIndicator(g);
        }

        String text = GameCanvas.dialogLines[GameCanvas.scrollPos];
        if (GameCanvas.activePlayer == 0) {
            text = GameCanvas.formatPlaceholder(text, GameCanvas.tableNames[0], GameCanvas.tableNames[1]);
        } else {
            text = GameCanvas.formatPlaceholder(text, GameCanvas.tableNames[1], GameCanvas.tableNames[0]);
        }

        if (GameCanvas.dialogVariant == 0) {
            int h = 20 * lines;
            int yStart = (GameCanvas.screenHeight - h) / 2;

            drawButton(g, 0, yStart, GameCanvas.screenWidth, h, 0);
            g.setColor(16777215);
            g.setFont(GameCanvas.smallFont);

            String[] textLines = splitLines(text);
            for (int k = 0; k < textLines.length; k++) {
                g.drawString(textLines[k], GameCanvas.screenWidth >> 1, k * 18 + yStart + 1, Graphics.TOP | Graphics.HCENTER);
            }

            if (GameCanvas.scrollPos > 0) {
                drawImageAt(g, 120, yStart - 2, GameCanvas.triangleImage);
            }
            if (GameCanvas.scrollPos < GameCanvas.dialogLines.length - 1) {
                drawImageCentered(g, 120, yStart + h + 1, GameCanvas.triangleImage);
            }
        } else {
            int h = 20 * lines;
            int yStart = (GameCanvas.screenHeight - h) / 2;

            drawButton(g, 0, yStart, GameCanvas.screenWidth, h, 0);
            g.setColor(16777215);
            g.setFont(GameCanvas.smallFont);

            String[] textLines = splitLines(text);
            for (int k = 0; k < textLines.length; k++) {
                g.drawString(textLines[k], GameCanvas.screenWidth >> 1, k * 18 + yStart + 1, Graphics.TOP | Graphics.HCENTER);
            }

            if (GameCanvas.scrollPos > 0) {
                drawImageAt(g, 120, yStart - 2, GameCanvas.triangleImage);
            }
            if (GameCanvas.scrollPos < GameCanvas.dialogLines.length - 1) {
                drawImageCentered(g, 120, yStart + h + 1, GameCanvas.triangleImage);
            }
        }
    }

    /**
     * Full-screen message from text 91, split at '|', in a box at y 90 sized 20 pixels per line.
     */
    static void drawErrorPage(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        String[] text = splitLines(textTable[7][91]);
        drawButton(g, 0, 90, GameCanvas.screenWidth, text.length * 20, 0);
        g.setColor(16777215);
        for (int m = 0; m < text.length; m++) {
            g.drawString(text[m], GameCanvas.screenWidth >> 1, m * 19 + 96, Graphics.TOP | Graphics.HCENTER);
        }
        drawTileClipped(g, 3, GameCanvas.screenHeight - 15, 25, 13, 0, GameCanvas.ftImage, 20);
    }

    /**
     * Single-line continue prompt in a 22-pixel box at y 86.
     */
    static void drawContinueScreen(Graphics g) {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        for (int k = 0; k < 3; k++) {
            for (int m = 0; m < 6; m++) {
                g.drawImage(GameCanvas.imgTile, 96 * k, 64 * m, Graphics.LEFT | Graphics.TOP);
            }
        }
        drawButton(g, 0, 86, GameCanvas.screenWidth, 22, 0);
        g.setColor(16777215);
        String[] text = splitLines("继续游戏");
        for (int line = 0; line < text.length; line++) {
            g.drawString(text[line], GameCanvas.screenWidth >> 1, line * 19 + 90, Graphics.TOP | Graphics.HCENTER);
        }
        drawTileClipped(g, 3, GameCanvas.screenHeight - 15, 25, 13, 0, GameCanvas.ftImage, 20);
    }

    static void drawWinScreen(Graphics g) {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        for (int k = 0; k < 3; k++) {
            for (int m = 0; m < 6; m++) {
                g.drawImage(GameCanvas.imgTile, 96 * k, 64 * m, Graphics.LEFT | Graphics.TOP);
            }
        }

        g.setColor(16777215);
        String[] text = splitLines("恭喜您已经通关！|请开始新游戏！|姓名： " + textTable[7][GameCanvas.gameParams[1] + 101] + "|得分： " + GameCanvas.gameParams[3] + "|模式： " + modeNames[GameCanvas.gameParams[2]]);

        for (int line = 0; line < text.length; line++) {
            g.drawString(text[line], 40, line * 18 + 66, Graphics.TOP | Graphics.LEFT);
        }

        drawTileClipped(g, 3, GameCanvas.screenHeight - 15, 25, 13, 0, GameCanvas.ftImage, 20);
    }

    /**
     * Draws a number as 3 by 5 digit cells from image S10, which is loaded again on every call.
     * Every character must be a decimal digit, since a '-' sign makes Integer.parseInt throw.
     * Digits are placed right to left, the last at anchorX and each earlier one 4 pixels further
     * left: "250" puts 0 at anchorX, 5 at anchorX - 4 and 2 at anchorX - 8. Digit d is taken from
     * source x 3 * d.
     */
    public static void drawScoreDigits(Graphics g, String text, int anchorX, int anchorY) {
        GameCanvas.digitImage = GameCanvas.loadImage("S10");
        int len = text.length();
        byte[] digits = new byte[len];
        for (int m = 0; m < len; m++) {
            digits[m] = (byte) Integer.parseInt(text.substring(m, m + 1));
        }
        for (int m2 = len - 1; m2 >= 0; m2--) {
            drawImageSlice(g, digits[m2] * 3, 0, 3, 5, anchorX - (len - 1 - m2) * 4, anchorY, GameCanvas.digitImage);
        }
    }

    /**
     * Same effect as drawSpriteClipped: copies a source rectangle to the destination and leaves
     * the clip narrowed to it.
     */
    public static void drawImageSlice(Graphics g, int srcX, int srcY, int regionWidth, int regionHeight, int destX, int destY, Image backdropImage) {
        g.setClip(destX, destY, regionWidth, regionHeight);
        g.drawImage(backdropImage, destX - srcX, destY - srcY, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Side panel beside the table. It draws a black fill and the animated figure cell from
     * animCycle, then, with the origin moved by tableOffsetX, one player's panel at negative x.
     * When facingLeft is true it shows entry 0's portrait, name, $ label and money digits;
     * otherwise entry 1's portrait and name only. While dealing, that player's ball style is drawn
     * as well. drawBackdrop paints the table last.
     */
    public static final void drawIntroScreen(Graphics g) {
        g.setColor(0);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (animating) {
            drawTileClipped(g, 0, 209, 55, 38, animCycle[animIndex], GameCanvas.manImage, 20);
            animIndex++;
            if (animIndex > animCycle.length - 1) {
                animIndex = 0;
            }
        }
        // From here on, x values are relative to the table's left edge, so -56 means 56 pixels
        // left of it.
        g.translate(GameCanvas.tableOffsetX, 0);
        if (GameCanvas.facingLeft) {
            drawTileClipped(g, -53, 7, 38, 47, GameCanvas.tableIds[0], GameCanvas.slotImage, 20);
            g.setClip(-56, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.setColor(16777215);
            g.drawString(GameCanvas.tableNames[0], -46, 64, Graphics.TOP | Graphics.LEFT);
            g.drawString(textTable[7][0], -47, 95, Graphics.TOP | Graphics.LEFT);
            g.drawImage(GameCanvas.backIcon, -56, 0, 0);
            drawScoreDigits(g, "" + GameCanvas.gameParams[3], -30, 102);
            g.setClip(-56, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            if (GameCanvas.dealing) {
                drawBall(g, GameCanvas.playerStyles[0], -14, 45, 9);
            }
        } else {
            drawTileClipped(g, -53, 7, 38, 47, GameCanvas.tableIds[1], GameCanvas.slotImage, 20);
            g.setClip(-56, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.setColor(16777215);
            g.drawString(GameCanvas.tableNames[1], -47, 64, Graphics.TOP | Graphics.LEFT);
            g.drawImage(GameCanvas.backIcon, -56, 0, 0);
            g.setClip(-56, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            if (GameCanvas.dealing) {
                drawBall(g, GameCanvas.playerStyles[1], -14, 45, 9);
            }
        }
        g.translate(-GameCanvas.tableOffsetX, 0);
        drawBackdrop(g);
    }

    /**
     * Betting screen that also reads keys. The bet, bonusPoints, is kept between the minimum
     * rangeMin and the maximum rangeMax (labels 77 and 78) and never above the current money,
     * gameParams[3]. Betting is allowed only when the money covers the minimum.
     */
    static void drawScoreScreen(Graphics g) {
        boolean canSend = GameCanvas.gameParams[3] >= GameCanvas.rangeMin;
        if (canSend) {
            // keyBuffer[1] carries the direction: -4 raises the bet through addBonus(1) and -3
            // lowers it, each clamped to the range, and then the bet is capped at the money.
            // Example: with money 300, a range of 100 to 500 and a bet of 300, raising ends back
            // at 300 because of the cap.
            switch (GameCanvas.keyBuffer[1]) {
                case -4: {
                    GameCanvas.addBonus(1);
                    if (GameCanvas.bonusPoints > GameCanvas.rangeMax) {
                        GameCanvas.bonusPoints = GameCanvas.rangeMax;
                        break;
                    }
                    break;
                }
                case -3: {
                    GameCanvas.addBonus(-1);
                    if (GameCanvas.bonusPoints < GameCanvas.rangeMin) {
                        GameCanvas.bonusPoints = GameCanvas.rangeMin;
                        break;
                    }
                    break;
                }
            }
            if (GameCanvas.bonusPoints > GameCanvas.gameParams[3]) {
                GameCanvas.bonusPoints = GameCanvas.gameParams[3];
            }
        }
        if (canSend) {
            // Confirm keys -6, 53 (Canvas.KEY_NUM5) and -5 queue event 53 + 3 * levelIndices[1],
            // set nextAction and menuMode, and return without drawing this frame.
            switch (GameCanvas.keyBuffer[0]) {
                case -6:
                case 53:
                case -5: {
                    GameCanvas.enqueueEvent(53 + 3 * GameCanvas.levelIndices[1], 1);
                    GameCanvas.nextAction = 1;
                    GameCanvas.menuMode = 2;
                    return;
                }
            }
        } else if (GameCanvas.keyBuffer[0] == -7) {
            GameCanvas.returnToStateDirect(28);
            return;
        }

        // The side panel and table are drawn first, then the betting box on top.
        drawIntroScreen(g);

        GameCanvas.blinkPhase = ((GameCanvas.blinkPhase != 4) ? (GameCanvas.blinkPhase + 1) : 0);

        drawButton(g, 0, 40, GameCanvas.screenWidth, 120, 0);
        g.setFont(GameCanvas.smallFont);
        g.setColor(16777215);
        // With enough money, text 76 and the bet are shown between blinking arrows; otherwise text
        // 80 (not enough money) is shown.
        if (canSend) {
            g.drawString(textTable[7][76], 120, 44, Graphics.TOP | Graphics.HCENTER);
            g.drawString(textTable[7][0] + GameCanvas.bonusPoints, 120, 64, Graphics.TOP | Graphics.HCENTER);
            if ((GameCanvas.blinkPhase & 2) != 0) {
                g.setColor(16711680);
            } else {
                g.setColor(16776960);
            }
            g.drawString("<-               ->", 120, 64, Graphics.TOP | Graphics.HCENTER);
        } else {
            g.drawString(textTable[7][80], 120, 44, Graphics.TOP | Graphics.HCENTER);
        }
        g.setColor(16777215);
        g.drawString(textTable[7][77] + textTable[7][0] + GameCanvas.rangeMin, 120, 94, Graphics.TOP | Graphics.HCENTER);
        g.drawString(textTable[7][78] + textTable[7][0] + GameCanvas.rangeMax, 120, 114, Graphics.TOP | Graphics.HCENTER);
        g.drawString(textTable[7][79] + textTable[7][0] + GameCanvas.gameParams[3], 120, 134, Graphics.TOP | Graphics.HCENTER);
        // Only the soft key for the available action is shown: the left one when betting, the
        // right one otherwise.
        if (canSend) {
            drawTileClipped(g, 3, GameCanvas.screenHeight - 15, 25, 13, 0, GameCanvas.ftImage, 20);
        } else {
            drawTileClipped(g, GameCanvas.screenWidth - 28, GameCanvas.screenHeight - 15, 25, 13, 1, GameCanvas.ftImage, 20);
        }

    }
 

}
