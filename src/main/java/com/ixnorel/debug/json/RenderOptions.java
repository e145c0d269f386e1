/*
 * Immutable limits and switches for rendering a JDI value as JSON: how deep object fields go, how
 * many values and string characters are rendered, how many array elements, whether boxed
 * primitives are shown as plain values ("readable") or as objects ("raw"), and whether fields
 * with sensitive names are masked.
 */
package com.ixnorel.debug.json;

public record RenderOptions(int depth,
                            int maxNodes,
                            int maxBytes,
                            int collectionLimit,
                            String renderMode,
                            boolean maskSensitive) {

    private static final RenderOptions DEFAULTS = new RenderOptions(1, 200, 262144, 50, "readable", false);

    public static RenderOptions defaults() {
        return DEFAULTS;
    }

    /** A builder that starts from the defaults. */
    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private int depth = DEFAULTS.depth;
        private int maxNodes = DEFAULTS.maxNodes;
        private int maxBytes = DEFAULTS.maxBytes;
        private int collectionLimit = DEFAULTS.collectionLimit;
        private String renderMode = DEFAULTS.renderMode;
        private boolean maskSensitive = DEFAULTS.maskSensitive;

        private Builder() {}

        public Builder depth(int depth) { this.depth = depth; return this; }

        public Builder maxNodes(int maxNodes) { this.maxNodes = maxNodes; return this; }

        public Builder maxBytes(int maxBytes) { this.maxBytes = maxBytes; return this; }

        public Builder collectionLimit(int collectionLimit) { this.collectionLimit = collectionLimit; return this; }

        public Builder renderMode(String renderMode) { this.renderMode = renderMode; return this; }

        public Builder maskSensitive(boolean maskSensitive) { this.maskSensitive = maskSensitive; return this; }

        public RenderOptions build() {
            return new RenderOptions(depth, maxNodes, maxBytes, collectionLimit, renderMode, maskSensitive);
        }
    }
}
