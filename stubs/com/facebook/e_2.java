// Stands for Facebook's CallbackManager under its mangled name: a_2.a() is Factory.create, a(..) is
// onActivityResult.
package com.facebook;

import android.content.Intent;

public class e_2 extends CallbackManager {

    public static class a_2 {
        public static e_2 a() {
            return new e_2();
        }
    }

    public boolean a(int requestCode, int resultCode, Intent data) {
        return onActivityResult(requestCode, resultCode, data);
    }
}
