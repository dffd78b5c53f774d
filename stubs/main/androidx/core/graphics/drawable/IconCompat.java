/*
 * Stand-in for androidx.core's IconCompat: the bitmap icon that the notification code builds
 * by hand (type 1 with the Bitmap in mObj1), turned into a platform Icon and carried in a
 * Bundle for the Person round trip.
 */
package androidx.core.graphics.drawable;

import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.os.Parcelable;

public class IconCompat {
    public static final PorterDuff.Mode DEFAULT_TINT_MODE = PorterDuff.Mode.SRC_IN;
    private static final int TYPE_BITMAP = 1;

    private final int type;
    /** The icon's data; for TYPE_BITMAP the Bitmap. */
    public Object mObj1;

    public IconCompat(int type) {
        this.type = type;
    }

    public Icon toIcon() {
        if (type != TYPE_BITMAP) {
            throw new IllegalStateException("Unsupported icon type " + type);
        }
        return Icon.createWithBitmap((Bitmap) mObj1);
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        bundle.putParcelable("obj", (Parcelable) mObj1);
        return bundle;
    }

    public static IconCompat createFromBundle(Bundle bundle) {
        IconCompat icon = new IconCompat(bundle.getInt("type"));
        icon.mObj1 = bundle.getParcelable("obj");
        return icon;
    }
}
