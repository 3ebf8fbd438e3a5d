package app.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

public class BitmapUtils {

    /*
     * Decodes and scales a bitmap using sampling
     */

    public static Bitmap decodeSampledBitmap(String pathName, int reqWidth, int reqHeight) {
        // Decodes dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass fills only outWidth and outHeight, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pathName, options);

        // Calculates the value of inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decodes bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        // Returns null if the file cannot be decoded.
        return BitmapFactory.decodeFile(pathName, options);
    }

    /*
     * Returns the file path of the given content URI
     */

    public static String getRealPathFromUri(Uri imageUri, Context context) {
        String[] proj = {MediaStore.Images.Media.DATA};
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(imageUri, proj, null, null, null);
        String path = null;
        // Returns null when the query yields no cursor or no rows. The cursor is closed in both
        // branches.
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            int column_index = cursor.getColumnIndex(proj[0]);
            path = cursor.getString(column_index);
            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }
        return path;
    }

    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Gets original dimensions
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Example: 4000x3000 requested at 1000x1000 gives heightRatio 3 and widthRatio 4, so
        // inSampleSize is 3. The smaller ratio keeps both sides near or above the request.
        if (height > reqHeight || width > reqWidth) {

            // Calculates the inSampleSize
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);
            // Chooses the smallest ratio for inSampleSize
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        return inSampleSize;
    }
}
