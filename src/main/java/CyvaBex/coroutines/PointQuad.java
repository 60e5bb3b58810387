/*
 * Holds four ImageDetectionPoint corners that start at (0,0). A quad can be copied from another
 * quad, tested with isDegenerate and scaled per axis. reset and scale replace array elements with
 * new point objects instead of changing the old ones. Quads that share points through the copy
 * constructor therefore don't affect each other through reset or scale.
 */
package CyvaBex.coroutines;

import de.dalrerex.sdk.ui.ImageDetectionPoint;
import de.dalrerex.sdk.ui.Logger;

import kotlin.jvm.JvmField;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PointQuad {
    @JvmField
    @NotNull
    public final ImageDetectionPoint[] points;

    public PointQuad() {
        ImageDetectionPoint[] points = new ImageDetectionPoint[4];
        for (int i = 0; i < points.length; i++) {
            points[i] = new ImageDetectionPoint();
        }
        this.points = points;
        this.reset();
    }

    /**
     * A null input is logged and yields a quad with all corners at (0,0). Otherwise the new array
     * holds the same point objects as other, not copies.
     */
    public PointQuad(@Nullable PointQuad other) {
        ImageDetectionPoint[] points = new ImageDetectionPoint[4];
        for (int i = 0; i < points.length; i++) {
            points[i] = new ImageDetectionPoint();
        }
        this.points = points;
        if (other ==null) {
            Logger.INSTANCE.error$Dalrerex_SDK_UI_release("CutRaute Other == null");
            reset();
            return;
        }
        this.points[0] = other.points[0];
        this.points[1] = other.points[1];
        this.points[2] = other.points[2];
        this.points[3] = other.points[3];
    }

    /**
     * Looks only at the first two corners; both must report isEmpty for a true result.
     */
    public final boolean isDegenerate() {
        return this.points[0].isEmpty() && this.points[1].isEmpty();
    }

    public final void reset() {
        this.points[0] = new ImageDetectionPoint(0,0);
        this.points[1] = new ImageDetectionPoint(0,0);
        this.points[2] = new ImageDetectionPoint(0,0);
        this.points[3] = new ImageDetectionPoint(0,0);
    }

    public final void scale(float factorX, float factorY) {
        for (int i = 0; i < 4; i++) {
            // The int cast truncates toward zero: x = 5 with factorX = 1.5 gives 7.5, stored as 7.
            points[i] = new ImageDetectionPoint((int) (points[i].getX() * factorX), (int) (points[i].getY() * factorY));
        }
    }
}
