/*
 * Writes placeholder game data into one directory: write produces the sprite atlases one by one,
 * then the shared textures, the fonts and the sound files. Each atlas and each font measures its
 * cells, hands their sizes to pack, draws into the packed spots and writes a PNG plus a binary
 * file of records built through Out's chained writers, with uv coordinates taken from the same
 * packed positions. The record made by texture is embedded in atlas files, font files and
 * global.textures alike. The only shared state is wordFont, loaded lazily by word.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.LineMetrics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * The game's placeholder art: the sprite atlases, global.textures, the fonts and the sounds.
 *
 * Every sprite is one solid rectangle in a colour that tells it apart, with its word (if any)
 * drawn in black or white, whichever reads better. Fonts are rasterised from the machine's DejaVu
 * fonts. Sounds are short sine tones. Nothing is fetched.
 */
class Art {

    /**
     * ttf appends a bare file name to this prefix, so it must keep its trailing slash.
     */
    static final String FONTS = "/usr/share/fonts/truetype/dejavu/";

    /** One sprite: ID, size at the 480x360 UI reference, fill colour, word (null = none). */
    record S(String id, int w, int h, int rgb, String word) { }

    static S s(String id, int w, int h, int rgb, String word) { return new S(id, w, h, rgb, word); }
    /**
     * A null word leaves the sprite as a plain fill; atlas then skips word for it.
     */
    static S s(String id, int w, int h, int rgb) { return new S(id, w, h, rgb, null); }

    // Colours reused so that a control's meaning reads the same everywhere.
    static final int GO = 0x2E8B3E, STOP = 0xB03030, BLUE = 0x2E5E9E, AMBER = 0xD07A1E,
            GOLD = 0xD4A017, SLATE = 0x505A64, BAR = 0x2C3C4C, TAB = 0x4C6C8C, LABEL = 0x7C9CBC,
            INK = 0x101010;

    /**
     * Every output file lands directly in dir under a fixed name, so a second run overwrites the
     * first.
     */
    static void write(File dir) throws Exception {
        // Set before the first image or font is made, so the AWT drawing and font calls below run
        // without a display.
        System.setProperty("java.awt.headless", "true");
        // Atlases, in the order the game loads them: "<name>.atlas" with texture "<name>" and
        // image "<name>.png".
        atlas(dir, "splash",
            s("splash", 480, 360, 0x1E3A1E, "SPLASH"));
        atlas(dir, "loading",
            s("loading_screen", 480, 360, 0x1C242C),
            s("main_menu_title", 320, 64, 0x8D9775, "TANK RECON"),
            s("main_menu_title_lite", 320, 64, 0x8D9775, "TANK RECON LITE"),
            s("loading_screen_loading_frame", 240, 24, 0x404850),
            s("loading_screen_loading_bar", 232, 16, 0xE08020),
            s("loading_screen_loading_text", 88, 14, INK, "LOADING"));
        atlas(dir, "ui1",  // main menu, quit screen, shared pieces
            s("screen_background", 480, 360, 0xF4F0E2),
            s("back_arrow", 40, 40, STOP, "BACK"),
            s("main_menu_play", 200, 50, GO, "PLAY"),
            s("main_menu_options", 200, 50, BLUE, "OPTIONS"),
            s("main_menu_highscore", 200, 50, 0x7A3E9E, "HIGHSCORE"),
            s("main_menu_help", 200, 50, 0x1E8A8A, "HELP"),
            s("main_menu_about", 200, 50, 0x9A6A2A, "ABOUT"),
            s("menu_purchase", 200, 50, GOLD, "PURCHASE"),
            s("menu_full_version", 240, 60, GOLD, "FULL VERSION ONLY"),
            s("main_menu_prev_arrow", 40, 40, 0xD0D0D0, "PREV"),
            s("main_menu_next_arrow", 40, 40, 0xD0D0D0, "NEXT"),
            s("quit_menu_title", 240, 40, 0x602020, "QUIT GAME?"),
            s("quit_menu_yes", 160, 40, GO, "YES"),
            s("quit_menu_no", 160, 40, STOP, "NO"),
            s("focus_tl", 10, 10, 0xFFE000), s("focus_tr", 10, 10, 0xFFE000),
            s("focus_bl", 10, 10, 0xFFE000), s("focus_br", 10, 10, 0xFFE000));
        atlas(dir, "ui2",  // play menus, saves, high scores, dialogs
            s("play_menu_new_game", 200, 50, GO, "NEW GAME"),
            s("play_menu_load_game", 200, 50, BLUE, "LOAD GAME"),
            s("play_menu_difficulty_normal", 200, 50, 0x3C9A3C, "NORMAL"),
            s("play_menu_difficulty_hard", 200, 50, AMBER, "HARD"),
            s("play_menu_difficulty_mental", 200, 50, 0xA01818, "MENTAL"),
            s("help_screen_prev_arrow", 40, 40, SLATE, "PREV"),
            s("help_screen_next_arrow", 40, 40, SLATE, "NEXT"),
            s("confirm_yes", 60, 30, GO, "YES"),
            s("confirm_no", 60, 30, STOP, "NO"),
            s("save_screen_delete", 80, 32, 0xC02020, "DELETE"),
            s("save_screen_delete_moga", 80, 32, 0xE05050, "DELETE (X)"),
            s("high_score_viewscore", 200, 40, BLUE, "VIEW"),
            s("high_score_submitscore", 200, 40, GO, "SUBMIT"),
            s("plain_dlg_tl", 8, 8, 0x7A8A9A), s("plain_dlg_t", 8, 8, 0x7A8A9A),
            s("plain_dlg_tr", 8, 8, 0x7A8A9A), s("plain_dlg_l", 8, 8, 0x7A8A9A),
            s("plain_dlg_r", 8, 8, 0x7A8A9A), s("plain_dlg_bl", 8, 8, 0x7A8A9A),
            s("plain_dlg_b", 8, 8, 0x7A8A9A), s("plain_dlg_br", 8, 8, 0x7A8A9A),
            s("plain_dlg_c", 8, 8, 0x202A34));
        atlas(dir, "ui3",  // pause menu, level loading, victory
            s("pause_menu_bg", 480, 360, 0x182028),
            s("pause_menu_top_bar", 480, 36, BAR),
            s("pause_menu_top_bar_tab", 240, 36, TAB),
            s("pause_menu_map", 120, 28, LABEL, "MAP"),
            s("pause_menu_objectives", 120, 28, LABEL, "OBJECTIVES"),
            s("pause_menu_arrow", 10, 16, 0xFFFFFF),
            s("pause_menu_bottom_bar", 480, 44, BAR),
            s("pause_menu_save", 140, 34, GO, "SAVE"),
            s("pause_menu_quit", 140, 34, STOP, "QUIT"),
            s("loading_level_screen_tab", 480, 32, BAR),
            s("loading_level_objectives", 160, 24, LABEL, "OBJECTIVES"),
            s("loading_level_skip", 160, 32, AMBER, "SKIP"),
            s("loading_level_skipx", 160, 32, AMBER, "SKIP (X)"),
            s("objective_frame", 64, 64, 0xA0A8B0),
            s("victory", 480, 360, 0xC8A02A, "VICTORY"));
        atlas(dir, "ui4",  // licence, store, help extras
            s("copy_button", 140, 36, BLUE, "COPY"),
            s("enter_button", 140, 36, GO, "ENTER"),
            s("buynow_button", 160, 44, GOLD, "BUY NOW"),
            s("moga_controller", 200, 120, 0x404040, "MOGA"));
        atlas(dir, "options",
            s("checkbox_back", 24, 24, 0x505050),
            s("checkbox_check", 24, 24, 0x30C030),
            s("select_button", 120, 32, BLUE, "SELECT"),
            s("slider_tab", 16, 24, 0xE08020),
            s("lisbox_button_up", 40, 40, SLATE, "UP"),
            s("lisbox_button_down", 40, 40, SLATE, "DOWN"));
        atlas(dir, "hud",
            s("ui_nav_bar_bg", 200, 16, 0x202020),
            s("ui_nav_bar_directions", 400, 16, 0x5A7A5A),
            s("ui_nav_bar_frame", 200, 16, 0x909090),
            s("ui_life_bar", 120, 12, 0x501010),
            s("ui_life_bar_ticker_v2", 120, 12, 0xE02020),
            s("ui_shield_bar", 120, 12, 0x102850),
            s("ui_shield_bar_ticker_v2", 120, 12, 0x30A0F0),
            s("pause_game", 40, 40, 0xC0C0C0, "PAUSE"),
            s("ui_gamepad", 100, 100, 0x606870),
            s("ui_thumbstick", 40, 40, 0xD8D8D8),
            s("ui_firebutton", 70, 70, 0xD02020, "FIRE"),
            s("ui_missle_v1_on_button", 50, 50, 0xE08020, "MISSILE"),
            s("ui_missle_v1_off_button", 50, 50, 0x484848, "MISSILE"),
            s("ui_quickshot", 8, 16, 0xF0D020),
            s("ui_crosshairs", 20, 20, 0xFFFFFF),
            s("ui_crosshairs_quickshot", 28, 28, 0xFFF0A0),
            s("laying_charges", 120, 14, INK, "LAYING CHARGES"));
        atlas(dir, "preview",  // mission buttons; texture unloaded per level
            s("survival_preview", 240, 180, 0x3C7A3C, "SURVIVAL"),
            s("ambush_preview", 240, 180, 0x9A5A1E, "AMBUSH"),
            s("hold_fort_preview", 240, 180, BLUE, "HOLD THE FORT"),
            s("operation_beta_preview", 240, 180, 0x6A3E8E, "OPERATION BETA"),
            s("resistance_preview", 240, 180, 0x8E2E2E, "RESISTANCE"));
        atlas(dir, "particles",
            s("particle_smoke", 32, 32, 0x808080),
            s("particle_fire", 32, 32, 0xF08020),
            s("particle_spark", 16, 16, 0xFFF060));
        atlas(dir, "tankrecon2",  // loaded on demand by BuyTankrecon2Mode
            s("tankrecon2", 480, 360, 0x2A3A5A, "TANK RECON 2"));

        // These three write their own files and use no state the atlases set, so their order does
        // not change the output.
        textures(dir);
        fonts(dir);
        sounds(dir);
    }

    // ---------------------------------------------------------------------------------------
    // Atlases
    // ---------------------------------------------------------------------------------------

    /** Packs the sprites into one opaque POT image "<tex>.png" and writes "<tex>.atlas". */
    static void atlas(File dir, String tex, S... sprites) throws Exception {
        // Cell size: the reference size, shrunk to at most 254 wide and 254x190 worth of pixels
        // (a full screen then fills a 256-pixel column with its border).
        int n = sprites.length;
        int[] cw = new int[n], ch = new int[n];
        for (int i = 0; i < n; i++) {
            // Worked example: a 480x360 screen gets k = min(1, 254/480 = 0.5292,
            // sqrt(48260/172800) = 0.5285) = 0.5285, so a 254x190 cell, 256x192 with its border; a
            // 200x50 button keeps k = 1 and its full size; the floor of 4 keeps tiny sprites from
            // vanishing.
            double k = Math.min(Math.min(1.0, 254.0 / sprites[i].w),
                                Math.sqrt(48260.0 / (sprites[i].w * sprites[i].h)));
            cw[i] = Math.max(4, (int)Math.round(sprites[i].w * k));
            ch[i] = Math.max(4, (int)Math.round(sprites[i].h * k));
        }
        // Each cell gets a 1-pixel border of its own colour, so linear filtering never picks up
        // a neighbour; the sprite's texture rectangle is the inside.
        int[][] pos = new int[n][];
        // The +2 reserves the border on both sides; pack returns the image size and fills pos with
        // each bordered cell's top-left corner.
        int[] size = pack(n, i -> cw[i] + 2, i -> ch[i] + 2, pos);
        int W = size[0], H = size[1];
        // Opaque RGB, matching the "RGB" format in the texture record written below.
        BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        // Dark grey shows through wherever pack leaves space between cells.
        g.setColor(new Color(0x303030));
        g.fillRect(0, 0, W, H);
        Out o = new Out();
        // The .atlas starts with its texture record, then the sprite count, then one record per
        // sprite.
        texture(o, tex, tex + ".png", "RGB", "CLAMP_TO_EDGE");
        o.s32(n);
        for (int i = 0; i < n; i++) {
            S sp = sprites[i];
            // x and y are the inner corner, one pixel in from the packed cell's corner.
            int x = pos[i][0] + 1, y = pos[i][1] + 1;
            g.setColor(new Color(sp.rgb));
            // The fill starts one pixel up and left and is two pixels larger, so it paints the
            // border in the sprite's own colour.
            g.fillRect(x - 1, y - 1, cw[i] + 2, ch[i] + 2);
            if (sp.word != null) word(g, sp.word, sp.rgb, x, y, cw[i], ch[i]);
            // t1 is the top edge (SpriteWindow), and image row 0 is t = 0.
            o.str(sp.id).s32(0).str(tex)
             .f32((float)x / W).f32((float)(y + ch[i]) / H)
             .f32((float)(x + cw[i]) / W).f32((float)y / H)
             .s32(sp.w).s32(sp.h)
             .s32(0).s32(0).s32(sp.w).s32(sp.h);
        }
        g.dispose();
        ImageIO.write(img, "png", new File(dir, tex + ".png"));
        o.save(dir, tex + ".atlas");
    }

    /**
     * Loaded on the first call to word and then reused for every sprite word in every atlas.
     */
    static Font wordFont;

    /** Draws a word centred in a cell, as large as fits, in black or white against the fill. */
    static void word(Graphics2D g, String text, int rgb, int x, int y, int w, int h) throws Exception {
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        if (wordFont == null) wordFont = ttf("DejaVuSans-Bold.ttf");
        // Starts at 40 or 62% of the cell height, whichever is smaller, and steps down by 0.5
        // until the word fits 90% of the cell's width and its ascent 90% of its height, or size
        // drops to 5; size is lowered after the font is set, so the last font tried is the one
        // drawn. Example: a 200x50 button starts at 31.
        float size = Math.min(40f, h * 0.62f);
        FontMetrics fm;
        do {
            g.setFont(wordFont.deriveFont(size));
            fm = g.getFontMetrics();
            size -= 0.5f;
        } while (size > 5f && (fm.stringWidth(text) > w * 0.9 || fm.getAscent() > h * 0.9));
        // Weighted luminance from 0 to 255. Example: GO 0x2E8B3E gives (46*299 + 139*587 +
        // 62*114)/1000 = 102, so white text; GOLD 0xD4A017 gives 159, above 140, so black.
        int lum = ((rgb >> 16 & 255) * 299 + (rgb >> 8 & 255) * 587 + (rgb & 255) * 114) / 1000;
        g.setColor(lum > 140 ? Color.BLACK : Color.WHITE);
        // Height of a capital H, so the baseline at y + (h + capHeight)/2 centres capitals in the
        // cell; descenders hang below that centre.
        int capHeight = (int)Math.round(g.getFont().createGlyphVector(g.getFontRenderContext(), "H")
                .getVisualBounds().getHeight());
        g.drawString(text, x + (w - fm.stringWidth(text)) / 2, y + (h + capHeight) / 2);
    }

    // ---------------------------------------------------------------------------------------
    // global.textures
    // ---------------------------------------------------------------------------------------

    static void textures(File dir) throws Exception {
        // Each row gives one PNG and one texture record in global.textures; only tex_map clamps,
        // the rest repeat.
        Object[][] table = {             // name, colour, wrap
            {"force_field", 0x80F0F0, "REPEAT"}, {"tex_player", 0x30A030, "REPEAT"},
            {"tex_enemy", 0xC02020, "REPEAT"}, {"tex_building", 0x909090, "REPEAT"},
            {"tex_tower", 0x701818, "REPEAT"}, {"tex_pickup", 0xF0E020, "REPEAT"},
            {"tex_obstacle", 0x7A5230, "REPEAT"}, {"tex_bullet", 0xFF8C1A, "REPEAT"},
            {"tex_ground", 0x4A5230, "REPEAT"}, {"tex_sky", 0x9CCCF0, "REPEAT"},
            {"tex_road", 0x404040, "REPEAT"}, {"tex_map", 0x6B7340, "CLAMP_TO_EDGE"},
        };
        // The count leads global.textures, followed by one texture record per row in table order.
        Out o = new Out().s32(table.length);
        for (Object[] t : table) {
            String name = (String)t[0];
            boolean map = name.equals("tex_map");
            // tex_map is 64x64 with a grid; every other entry is an 8x8 solid fill.
            int side = map ? 64 : 8;
            BufferedImage img = new BufferedImage(side, side, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(new Color((Integer)t[1]));
            g.fillRect(0, 0, side, side);
            if (map) {                    // a lighter grid, one line every 8 pixels
                g.setColor(new Color(0x9AA060));
                g.setStroke(new BasicStroke(1));
                // Eight lines each way, at 0, 8, ..., 56; none is drawn on the last row or column.
                for (int i = 0; i < side; i += 8) {
                    g.drawLine(i, 0, i, side - 1);
                    g.drawLine(0, i, side - 1, i);
                }
            }
            g.dispose();
            ImageIO.write(img, "png", new File(dir, name + ".png"));
            texture(o, name, name + ".png", "RGB", (String)t[2]);
        }
        o.save(dir, "global.textures");
    }

    /** A Texture2D record: linear filtering, no mip-maps. */
    static void texture(Out o, String name, String file, String format, String wrap) {
        // Eight strings in fixed order: name, file, NONE, format, LINEAR twice and wrap twice.
        o.str(name).str(file).str("NONE").str(format).str("LINEAR").str("LINEAR").str(wrap).str(wrap);
    }

    // ---------------------------------------------------------------------------------------
    // Fonts
    // ---------------------------------------------------------------------------------------

    static void fonts(File dir) throws Exception {
        // The third column is the size passed to deriveFont; each row becomes one .fnt and one
        // font PNG.
        String[][] table = {              // name, DejaVu face, pixel size
            {"ethnocentric48", "DejaVuSans.ttf", "48"}, {"ethnocentric24", "DejaVuSans.ttf", "24"},
            {"ethnocentric20", "DejaVuSans.ttf", "20"}, {"ethnocentric18", "DejaVuSans.ttf", "18"},
            {"ethnocentric14", "DejaVuSans.ttf", "14"}, {"arialbd20", "DejaVuSans-Bold.ttf", "20"},
            {"arialbd18", "DejaVuSans-Bold.ttf", "18"}, {"arialbd16", "DejaVuSans-Bold.ttf", "16"},
            {"q005000m24", "DejaVuSans.ttf", "24"}, {"ariali14", "DejaVuSans-Oblique.ttf", "14"},
        };
        // global.fonts holds the count and then each .fnt name in table order.
        Out manifest = new Out().s32(table.length);
        for (String[] f : table) {
            // ttf reads the face file again for every row.
            font(dir, f[0], ttf(f[1]).deriveFont(Float.parseFloat(f[2])));
            manifest.str(f[0] + ".fnt");
        }
        manifest.save(dir, "global.fonts");
    }

    /**
     * Writes "<name>.fnt" and its glyph image "font_<name>.png": white glyphs whose alpha is the
     * coverage. A glyph quad spans left..left+width and (baseline-top)..(baseline-top+height);
     * its top edge samples uv1.t and its bottom edge uv0.t (TextWindow.buildGlyph).
     */
    static void font(File dir, String name, Font font) throws Exception {
        // The 1x1 scratch image only provides a FontRenderContext with the same hints as the final
        // drawing, so bounds and advances measured here match the pixels drawn later.
        BufferedImage scratch = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        Graphics2D sg = hints(scratch.createGraphics());
        FontRenderContext frc = sg.getFontRenderContext();
        sg.dispose();
        // Arrays indexed by character code 0..255; box stays null for every code that gets no
        // image cell.
        GlyphVector[] gv = new GlyphVector[256];
        Rectangle[] box = new Rectangle[256];
        int[] adv = new int[256];
        // The rounded advance of a space, also given to control codes and to characters the face
        // cannot show.
        int space = Math.round(font.createGlyphVector(frc, " ").getGlyphMetrics(0).getAdvanceX());
        List<Integer> drawn = new ArrayList<>();
        for (int c = 0; c < 256; c++) {
            // Control codes (0..31, 127..159) and anything the face lacks: an empty box with the
            // advance of a space; newline and carriage return advance 0, so they do not count in
            // a line's measured width (Font.length includes the '\n' that ends a line).
            boolean control = c < 32 || (c >= 127 && c < 160);
            if (control || !font.canDisplay((char)c)) {
                adv[c] = (c == '\n' || c == '\r') ? 0 : space;
                continue;
            }
            gv[c] = font.createGlyphVector(frc, String.valueOf((char)c));
            adv[c] = Math.round(gv[c].getGlyphMetrics(0).getAdvanceX());
            // Pixel bounds relative to the baseline origin, so r.y is negative for ink above the
            // baseline. A glyph with no ink, such as a space, keeps its advance but gets no box
            // and no cell.
            Rectangle r = gv[c].getPixelBounds(frc, 0, 0);
            if (r.width > 0 && r.height > 0) {
                box[c] = r;
                drawn.add(c);
            }
        }
        int[][] pos = new int[256][];
        int[] ids = drawn.stream().mapToInt(Integer::intValue).toArray();
        int[][] packed = new int[ids.length][];
        // Each box gets a 1-pixel transparent margin on every side so filtering does not bleed
        // between glyphs; packed comes back in ids order and is then mapped to character codes.
        int[] size = pack(ids.length, i -> box[ids[i]].width + 2, i -> box[ids[i]].height + 2, packed);
        for (int i = 0; i < ids.length; i++) pos[ids[i]] = packed[i];
        int W = size[0], H = size[1];

        BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = hints(img.createGraphics());
        g.setColor(Color.WHITE);
        for (int c : ids) {
            // Shifting the origin by 1 - box.x and 1 - box.y puts the ink's top-left on the cell's
            // inner corner. Example: a box at x = 0, y = -35 packed at (10, 0) is drawn with its
            // baseline origin at (11, 36).
            g.drawGlyphVector(gv[c], pos[c][0] + 1 - box[c].x, pos[c][1] + 1 - box[c].y);
        }
        g.dispose();

        // Ascent and descent of "Ag", rounded up, follow the name at the head of the .fnt.
        LineMetrics lm = font.getLineMetrics("Ag", frc);
        Out o = new Out().str(name)
            .s32((int)Math.ceil(lm.getAscent())).s32((int)Math.ceil(lm.getDescent()));
        // Every one of the 256 codes gets a record in code order, whether drawn or not.
        for (int c = 0; c < 256; c++) {
            Rectangle r = box[c];
            if (r == null) {
                // Blank record: only the advance is set, so the character still moves the pen.
                o.s16(0).s16(0).s16(adv[c]).s16(0).s16(0).floats(0, 0, 0, 0);
                continue;
            }
            int x = pos[c][0] + 1, y = pos[c][1] + 1;
            // r.x is the left bearing and -r.y the height of the ink's top above the baseline;
            // these five values are written as 16-bit numbers.
            o.s16(r.x).s16(-r.y).s16(adv[c]).s16(r.width).s16(r.height)
             .f32((float)x / W).f32((float)(y + r.height) / H)          // uv0: left, bottom
             .f32((float)(x + r.width) / W).f32((float)y / H);          // uv1: right, top
        }
        String tex = "font_" + name;
        // Unlike an atlas, the .fnt puts its texture record after the glyph records.
        texture(o, tex, tex + ".png", "RGBA", "CLAMP_TO_EDGE");
        ImageIO.write(img, "png", new File(dir, tex + ".png"));
        o.save(dir, name + ".fnt");
    }

    /**
     * Used for both measuring and drawing; with fractional metrics off, advances come out in whole
     * pixels.
     */
    static Graphics2D hints(Graphics2D g) {
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
        return g;
    }

    static Font ttf(String file) throws Exception {
        // Loads the face at its default 1-point size, so callers derive the size they need; a
        // missing file throws.
        return Font.createFont(Font.TRUETYPE_FONT, new File(FONTS + file));
    }

    // ---------------------------------------------------------------------------------------
    // Packing
    // ---------------------------------------------------------------------------------------

    /**
     * Shelf-packs n boxes (tallest first) into the squarest small power-of-two image (at least 8x8).
     * Fills pos[i] = {x, y}; returns {width, height}.
     */
    static int[] pack(int n, java.util.function.IntUnaryOperator w, java.util.function.IntUnaryOperator h,
                      int[][] pos) {
        // order holds indices so the caller's arrays stay untouched; widest starts at 8, so the
        // first trial width is never below 8.
        Integer[] order = new Integer[n];
        int widest = 8;
        for (int i = 0; i < n; i++) { order[i] = i; widest = Math.max(widest, w.applyAsInt(i)); }
        // Tallest first, so each shelf's height is set by its first box; Arrays.sort on objects is
        // stable, so equal heights keep input order.
        java.util.Arrays.sort(order, Comparator.comparingInt((Integer i) -> -h.applyAsInt(i)));
        int[] best = null;
        // Tries each power-of-two width from the smallest that holds the widest box up to 4096.
        for (int W = pot(widest); W <= 4096; W *= 2) {
            int x = 0, y = 0, shelf = 0;
            int[][] p = new int[n][];
            for (int i : order) {
                // A box that would cross the right edge starts a new shelf below the tallest box
                // of the current one; no box is wider than W, so each fits on a fresh shelf.
                if (x + w.applyAsInt(i) > W) { x = 0; y += shelf; shelf = 0; }
                p[i] = new int[] {x, y};
                x += w.applyAsInt(i);
                shelf = Math.max(shelf, h.applyAsInt(i));
            }
            // Example: one 256x192 cell at W = 256 gives y + shelf = 192 and H = 256; H <= W then
            // ends the search with 256x256.
            int H = pot(Math.max(8, y + shelf));
            // Smallest longest side first (GLES caps the side, often at 2048), then least area.
            if (best == null || Math.max(W, H) < Math.max(best[0], best[1])
                    || (Math.max(W, H) == Math.max(best[0], best[1]) && W * H < best[0] * best[1])) {
                best = new int[] {W, H};
                // Only the winning trial's positions reach pos.
                System.arraycopy(p, 0, pos, 0, n);
            }
            if (H <= W) break;            // wider only grows the image from here on
        }
        return best;
    }

    /**
     * Smallest power of two from 8 up that is at least v: pot(5) = 8, pot(192) = 256.
     */
    static int pot(int v) {
        int p = 8;
        while (p < v) p *= 2;
        return p;
    }

    // ---------------------------------------------------------------------------------------
    // Sounds
    // ---------------------------------------------------------------------------------------

    static void sounds(File dir) throws IOException {
        // Each row gives one WAV; the pitch is unboxed from Integer and widened to tone's double
        // hz.
        Object[][] table = {              // file, pitch (Hz), seconds, loops
            {"button_click0.wav", 880, 0.15, false}, {"button_click1.wav", 1175, 0.15, false},
            {"pickup.wav", 1568, 0.3, false}, {"engine_loop.wav", 110, 0.5, true},
            {"minigun_start.wav", 440, 0.25, false}, {"minigun_loop.wav", 523, 0.4, true},
            {"minigun_end.wav", 330, 0.25, false}, {"explosion.wav", 73, 0.6, false},
            {"fire.wav", 247, 0.3, false},
        };
        // audio.manifest holds the count and then the file names in table order.
        Out manifest = new Out().s32(table.length);
        for (Object[] t : table) {
            String file = (String)t[0];
            tone(new File(dir, file), (Integer)t[1], (Double)t[2], (Boolean)t[3]);
            manifest.str(file);
        }
        manifest.save(dir, "audio.manifest");
    }

    /**
     * A 16-bit mono 22050 Hz PCM WAV sine tone. One-shots fade in and out over 10 ms; loops hold
     * a whole number of cycles and no fade, so they repeat without a click.
     */
    static void tone(File f, double hz, double seconds, boolean loop) throws IOException {
        final int rate = 22050;
        // Sample count for a one-shot: button_click0 gets round(0.15 * 22050) = 3308.
        int n = (int)Math.round(seconds * rate);
        if (loop) {
            // For a loop the length is rounded to whole cycles and the pitch adjusted to fit.
            // Example: 523 Hz for 0.4 s gives 209 cycles, n = round(209 * 22050 / 523) = 8812 and
            // hz = 209 * 22050 / 8812, about 522.97; 110 Hz for 0.5 s already fits, giving 11025
            // samples at exactly 110 Hz.
            long cycles = Math.round(hz * seconds);
            n = (int)Math.round(cycles * rate / hz);
            hz = cycles * (double)rate / n;
        }
        // 220 samples, which is 10 ms at 22050 Hz.
        int fade = rate / 100;
        // A 44-byte header followed by 2 bytes per sample, all little-endian as WAV requires.
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * n).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the file length minus 8; the fmt chunk says PCM (1), mono, 22050 Hz,
        // 44100 bytes per second, 2-byte blocks and 16 bits.
        b.put("RIFF".getBytes()).putInt(36 + 2 * n).put("WAVE".getBytes())
         .put("fmt ".getBytes()).putInt(16).putShort((short)1).putShort((short)1)
         .putInt(rate).putInt(rate * 2).putShort((short)2).putShort((short)16)
         .put("data".getBytes()).putInt(2 * n);
        for (int i = 0; i < n; i++) {
            // Linear ramp from 0 at both ends up to 1 after 220 samples; in a 3308-sample click,
            // sample 110 plays at half level.
            double env = loop ? 1 : Math.min(1, Math.min(i, n - 1 - i) / (double)fade);
            // A peak of 12000 stays well inside the 16-bit limit of 32767.
            b.putShort((short)Math.round(12000 * env * Math.sin(2 * Math.PI * hz * i / rate)));
        }
        Files.write(f.toPath(), b.array());
    }
}
