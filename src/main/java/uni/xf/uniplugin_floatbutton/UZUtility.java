package uni.xf.uniplugin_floatbutton;

import android.content.Context;

public class UZUtility {
    /**
     * dp to px by the display density, rounded to nearest: 60dp at density 3 gives 180 px.
     */
    public static int dipToPix(Context context, int dip) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dip * scale + 0.5f);
    }
}
