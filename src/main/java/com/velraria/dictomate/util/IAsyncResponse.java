/*
 * Callback interface with one method that is handed a Bitmap.
 */
package com.velraria.dictomate.util;

import android.graphics.Bitmap;

public interface IAsyncResponse {
    void processFinish(Bitmap bitmap);
}
