/*
 * Holds eighteen packed ARGB colours for a screen's chrome, and the compact constructor rejects
 * any colour whose alpha byte is zero. That check covers DEFAULT, every theme made through the
 * canonical constructor and every theme made by Builder.build(). Builder starts from a seed
 * theme's colours, lets each setter overwrite one, and defers all checking to build(). withAlpha
 * and blend are static helpers on the same packed int layout and are not checked against
 * requireAlpha.
 */
package dev.calbevel.armalib.core.ui;

/**
 * The surface colours of a screen: the dark chrome and its accent.
 */
public record Theme(
        int backdrop,
        int panel,
        int header,
        int surface,
        int surfaceHover,
        int surfaceRaised,
        int surfaceHighest,
        int border,
        int accent,
        int accentHover,
        int danger,
        int warm,
        int success,
        int text,
        int muted,
        int dim,
        int sliderMark,
        int tabHoverInk) {

    /**
     * Every colour needs an alpha byte: colours are ARGB, and one with an alpha of zero draws as
     * nothing.
     */
    public Theme {
        // The checks run in declaration order, so when several colours lack alpha the exception
        // names the first of them, for example backdrop before panel.
        requireAlpha("backdrop", backdrop);
        requireAlpha("panel", panel);
        requireAlpha("header", header);
        requireAlpha("surface", surface);
        requireAlpha("surfaceHover", surfaceHover);
        requireAlpha("surfaceRaised", surfaceRaised);
        requireAlpha("surfaceHighest", surfaceHighest);
        requireAlpha("border", border);
        requireAlpha("accent", accent);
        requireAlpha("accentHover", accentHover);
        requireAlpha("danger", danger);
        requireAlpha("warm", warm);
        requireAlpha("success", success);
        requireAlpha("text", text);
        requireAlpha("muted", muted);
        requireAlpha("dim", dim);
        requireAlpha("sliderMark", sliderMark);
        requireAlpha("tabHoverInk", tabHoverInk);
    }

    /** Throws when a colour has no alpha byte, and says which and what to write instead. */
    public static int requireAlpha(String name, int argb) {
        // The unsigned shift leaves just the top byte, 0 to 255. For example, 0x0046B3FF >>> 24 is
        // 0 and throws, while 0xFF46B3FF >>> 24 is 255 and passes.
        if (argb >>> 24 == 0) {
            // For 0x46B3FF the message reports 0x46B3FF and suggests 0xFF46B3FF, because the RGB
            // part is masked and padded to six hex digits.
            throw new IllegalArgumentException(name + " is 0x"
                    + String.format("%06X", argb & 0xFFFFFF)
                    + ", which has no alpha byte and draws as nothing from Minecraft 1.21.6; "
                    + "write 0xFF" + String.format("%06X", argb & 0xFFFFFF) + " for opaque");
        }
        // Returns the input unchanged, so a caller can validate a colour inline in an expression.
        return argb;
    }

    /** The colour with its alpha byte replaced; the RGB bytes are kept. */
    public static int withAlpha(int argb, int alpha) {
        // Alpha is clamped to 0..255 before the shift. For example, withAlpha(0xFF46B3FF, 300)
        // stays 0xFF46B3FF, while an alpha of -5 gives 0x0046B3FF, which would fail requireAlpha
        // if passed into a Theme.
        return (Math.max(0, Math.min(255, alpha)) << 24) | (argb & 0xFFFFFF);
    }

    /**
     * Linear blend between two colours, byte by byte, alpha included.
     */
    public static int blend(int from, int to, double t) {
        // Clamping t means values below 0 return from and values above 1 return to.
        double k = Math.max(0.0, Math.min(1.0, t));
        int out = 0;
        // Shifts 0, 8, 16 and 24 visit blue, green, red and alpha. The unsigned shift makes the
        // alpha byte read as 0..255 rather than as a negative number.
        for (int shift = 0; shift <= 24; shift += 8) {
            int a = from >>> shift & 0xFF;
            int b = to >>> shift & 0xFF;
            // For example, blending 0xFF000000 into 0xFFFFFFFF at t = 0.5 gives each RGB byte
            // 127.5, which rounds to 0x80, while alpha stays at 0xFF, so the result is 0xFF808080.
            // The mask keeps each result within its own byte.
            out |= (((int) Math.round(a + (b - a) * k)) & 0xFF) << shift;
        }
        return out;
    }

    /**
     * The default dark theme.
     */
    public static final Theme DEFAULT = new Theme(
            0x99080B10,
            0xFF10141A,
            0xFF171E27,
            0xFF202934,
            0xFF2A3643,
            0xFF34424F,
            0xFF3F4E5C,
            0xFF3A4858,
            0xFF46B3FF,
            0xFF73C6FF,
            0xFFE5484D,
            0xFFFFCC00,
            0xFF55D68B,
            0xFFF4F7FA,
            0xFF9BA8B5,
            0xFF687583,
            0xFF8A97A5,
            0xFFC9D3DC);

    /** A builder seeded with every colour of {@link #DEFAULT}. */
    public static Builder builder() {
        return DEFAULT.toBuilder();
    }

    /** A builder seeded with every colour of {@code this}. */
    public Builder toBuilder() {
        return new Builder(this);
    }

    /**
     * Builds a theme from a seed theme; each setter replaces one colour.
     */
    public static final class Builder {
        private int backdrop, panel, header, surface, surfaceHover, surfaceRaised, surfaceHighest;
        private int border, accent, accentHover, danger, warm, success, text, muted, dim, sliderMark, tabHoverInk;

        /**
         * Copies the seed's colours without checking them. Validation happens only when build()
         * calls the compact constructor.
         */
        private Builder(Theme t) {
            backdrop = t.backdrop;
            panel = t.panel;
            header = t.header;
            surface = t.surface;
            surfaceHover = t.surfaceHover;
            surfaceRaised = t.surfaceRaised;
            surfaceHighest = t.surfaceHighest;
            border = t.border;
            accent = t.accent;
            accentHover = t.accentHover;
            danger = t.danger;
            warm = t.warm;
            success = t.success;
            text = t.text;
            muted = t.muted;
            dim = t.dim;
            sliderMark = t.sliderMark;
            tabHoverInk = t.tabHoverInk;
        }

        public Builder backdrop(int v) { backdrop = v; return this; }
        public Builder panel(int v) { panel = v; return this; }
        public Builder header(int v) { header = v; return this; }
        public Builder surface(int v) { surface = v; return this; }
        public Builder surfaceHover(int v) { surfaceHover = v; return this; }
        public Builder surfaceRaised(int v) { surfaceRaised = v; return this; }
        public Builder surfaceHighest(int v) { surfaceHighest = v; return this; }
        public Builder border(int v) { border = v; return this; }
        public Builder accent(int v) { accent = v; return this; }
        public Builder accentHover(int v) { accentHover = v; return this; }
        public Builder danger(int v) { danger = v; return this; }
        public Builder warm(int v) { warm = v; return this; }
        public Builder success(int v) { success = v; return this; }
        public Builder text(int v) { text = v; return this; }
        public Builder muted(int v) { muted = v; return this; }
        public Builder dim(int v) { dim = v; return this; }
        public Builder sliderMark(int v) { sliderMark = v; return this; }
        public Builder tabHoverInk(int v) { tabHoverInk = v; return this; }

        public Theme build() {
            // Because build() goes through the compact constructor, a setter given an alpha-less
            // colour fails here and not at the setter call.
            return new Theme(backdrop, panel, header, surface, surfaceHover, surfaceRaised,
                    surfaceHighest, border, accent, accentHover, danger, warm, success,
                    text, muted, dim, sliderMark, tabHoverInk);
        }
    }
}
