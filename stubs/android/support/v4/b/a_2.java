package android.support.v4.b;

import android.content.Context;
import android.support.v4.content.ContextCompat;

/**
 * Stands for the support library's ContextCompat (android.support.v4.content.ContextCompat) under
 * the short name the app calls.
 */
public class a_2 extends ContextCompat {

    /** getColor */
    public static int c(Context context, int id) {
        return ContextCompat.getColor(context, id);
    }
}
