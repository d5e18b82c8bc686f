/*
 * Contract shared by color specs: alpha access, a darker variant, equality.
 */
package app.paint;

public interface ColorSpec {

    public boolean equals(Object other);
    public void setAlpha(int alpha);
    public int getAlpha();
    public ColorSpec darker();
}
