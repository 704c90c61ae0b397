/*
 * Scales a bitmap uniformly, then crops its top-left corner to the requested size.
 */
package uni.pp.ppplugin_gesture.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class BitmapUtil {
    public static Bitmap resizeBitmap(int newWidth, int newHeight, Bitmap oldBitmap){

        int w = oldBitmap.getWidth();
        int h = oldBitmap.getHeight();

        float scaleW = (float)newWidth/w;
        float scaleH = (float)newHeight/h;
        float scale = 1f;//保存缩放比例

        //取宽高缩放比例中较大的一个（两者相等且小于1时不缩放），再裁剪为newWidth*newHeight
        if((scaleW>=scaleH && scaleH >= 1) || (scaleW>scaleH && scaleW < 1) || (scaleW >= 1 && scaleH < 1)){

            scale = scaleW;
        }
        if((scaleH>scaleW && scaleW >= 1) || (scaleH>scaleW && scaleH < 1) || (scaleW < 1 && scaleH >= 1)){

            scale = scaleH;
        }

        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        Bitmap newbitmap = Bitmap.createBitmap(oldBitmap, 0, 0, w, h, matrix, true);

        newbitmap = Bitmap.createBitmap(newbitmap, 0, 0, newWidth, newHeight);

        return newbitmap;
    }
}
