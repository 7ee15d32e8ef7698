/**
 * Forwards each move to the wrapped Positionable, shifted right by 60 and down by half of
 * Positionable.offsetBase, and always passes fast as false.
 */
public final class OffsetWrapper extends BaseView {
    private Positionable target;

    public OffsetWrapper(Layout layout, Positionable target) {
        super(null, -1, layout, -1);
        this.target = target;
    }

    @Override
    public final int getWidth() {
        return 120;
    }

    @Override
    public final int getOffsetBase() {
        return Positionable.offsetBase;
    }

    @Override
    public final void moveTo(int x, int y, boolean fast) {
        // Example: with offsetBase 40, moveTo(10, 5, true) calls target.moveTo(70, 25, false).
        target.moveTo(x + 60, y + (Positionable.offsetBase >> 1), false);
    }
}
