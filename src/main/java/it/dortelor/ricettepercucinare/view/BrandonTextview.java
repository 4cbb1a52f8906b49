/*
 * Gives a TextView one of twelve Brandon font files from the app assets, chosen by an integer
 * layout attribute that is read once in the constructor. The attribute value picks a case of the
 * switch, and each case builds the asset path as folder + "Brandon_" + weight suffix + ".otf". For
 * example, value 5 gives "fonts/brandon/Brandon_light_it.otf". If the attribute is left out it
 * reads as 0, so the bold face is used. Nothing is loaded while the layout editor renders the
 * view.
 */
package it.dortelor.ricettepercucinare.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import zenrivan.ricetteitaliane.R;

public class BrandonTextview extends TextView {

    /**
     * These three pieces are joined in every case below, so moving or renaming the font folder
     * means changing them together with the asset files.
     */
    private static final String fontPath = "fonts/brandon/";
    private static final String fontName = "Brandon_";
    private static final String fontExtension = ".otf";

    /**
     * Codes matched against the brandonFont attribute value. A value outside 0 to 11 matches no
     * case and leaves the inherited typeface in place.
     */
    private static final int FONT_BOLD = 0;
    private static final int FONT_BOLD_ITALIC = 1;
    private static final int FONT_BLK = 2;
    private static final int FONT_BLK_ITALIC = 3;
    private static final int FONT_LIGHT = 4;
    private static final int FONT_LIGHT_ITALIC = 5;
    private static final int FONT_MED = 6;
    private static final int FONT_MED_ITALIC = 7;
    private static final int FONT_REGULAR = 8;
    private static final int FONT_REGULAR_ITALIC = 9;
    private static final int FONT_THIN = 10;
    private static final int FONT_THIN_ITALIC = 11;

    public BrandonTextview(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Resolving through the theme lets the attribute come from a style as well as from the
        // layout tag.
        TypedArray typedArray= context.getTheme().obtainStyledAttributes(attrs,R.styleable.BrandonTextview,0,0);
        // The default 0 equals FONT_BOLD, so a view without the attribute is bold.
        int typeFont= typedArray.getInteger(R.styleable.BrandonTextview_brandonFont,0);
        // The value is already copied into typeFont, so the array can be returned to the pool
        // before the switch runs.
        typedArray.recycle();
        
        // In the layout editor isInEditMode is true, and the switch is skipped so no asset is
        // opened during preview.
        if(!isInEditMode()) {
            switch (typeFont) {

                case FONT_BOLD:

                    // Typeface.createFromAsset throws a RuntimeException when the file is missing
                    // from assets. Each view builds its own Typeface, and none is cached.
                    setTypeface(Typeface.createFromAsset(getContext().getAssets(), fontPath + fontName + "bld" + fontExtension));

                    break;
                case FONT_BOLD_ITALIC:

                    setTypeface(Typeface.createFromAsset(getContext().getAssets(), fontPath + fontName + "bld_it" + fontExtension));

                    break;
                case FONT_BLK:

                    setTypeface(Typeface.createFromAsset(getContext().getAssets(), fontPath + fontName + "blk" + fontExtension));

                    break;
                case FONT_BLK_ITALIC:

                    setTypeface(Typeface.createFromAsset(getContext().getAssets(), fontPath + fontName + "blk_it" + fontExtension));

                    break;
                case FONT_LIGHT:

                    setTypeface(Typeface.createFromAsset(getContext().getAssets(), fontPath + fontName + "light" + fontExtension));

                    break;
                case FONT_LIGHT_ITALIC:

                    setTypeface(Typeface.createFromAsset(getContext().getAssets(), fontPath + fontName + "light_it" + fontExtension));

                    break;
                case FONT_MED:

                    setTypeface(Typeface.createFromAsset(getContext().getAssets(), fontPath + fontName + "med" + fontExtension));

                    break;
                case FONT_MED_ITALIC:

                    setTypeface(Typeface.createFromAsset(getContext().getAssets(), fontPath + fontName + "med_it" + fontExtension));

                    break;
                case FONT_REGULAR:

                    setTypeface(Typeface.createFromAsset(getContext().getAssets(), fontPath + fontName + "reg" + fontExtension));

                    break;
                case FONT_REGULAR_ITALIC:

                    setTypeface(Typeface.createFromAsset(getContext().getAssets(), fontPath + fontName + "reg_it" + fontExtension));

                    break;
                case FONT_THIN:

                    setTypeface(Typeface.createFromAsset(getContext().getAssets(), fontPath + fontName + "thin" + fontExtension));

                    break;
                case FONT_THIN_ITALIC:

                    // Last code in the range. Adding a weight means a new constant, a new case and
                    // a matching file under fonts/brandon.
                    setTypeface(Typeface.createFromAsset(getContext().getAssets(), fontPath + fontName + "thin_it" + fontExtension));

                    break;
            }
        }

    }
}
