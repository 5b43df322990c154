/*
 * Holds four settings behind getters and chainable setters that return the same instance; fields
 * start at zero or false.
 */
package settings;

public class ConfigBuilder {
    private float scale;
    private int count;
    private int limit;
    private boolean enabled;

    public float getScale() { return this.scale; }
    public int getCount() { return this.count; }
    public int getLimit() { return this.limit; }
    public boolean isEnabled() { return this.enabled; }

 
    public ConfigBuilder setScale(final float scale) {
        this.scale = scale;
        return this;
    }

    public ConfigBuilder setCount(final int count) {
        this.count = count;
        return this;
    }

    public ConfigBuilder setLimit(final int limit) {
        this.limit = limit;
        return this;
    }

    /**
     * The boxed Boolean is unboxed into the primitive field, so passing null throws
     * NullPointerException.
     */
    public ConfigBuilder setEnabled(final Boolean enabled) {
       this.enabled = enabled;
       return this;
    }

}
