package alleza.Radroid;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.AppCompatTextView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.AttributeSet;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shows drawables named in its text inline, sized to the line. A token such as
 * [img src=like_filled/] is drawn as R.drawable.like_filled; a name with no drawable stays as
 * text.
 */
public class _TextViewWithImages extends AppCompatTextView {

    private static final Pattern IMAGE_TOKEN = Pattern.compile("\\[img src=([A-Za-z0-9_]+)/\\]");

    public _TextViewWithImages(Context context) {
        super(context);
    }

    public _TextViewWithImages(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public _TextViewWithImages(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Every setText form, android:text in the layout included, ends here. It runs from the
     * TextView constructor too, so it uses no fields.
     */
    @Override
    public void setText(CharSequence text, BufferType type) {
        if (text == null || text.length() == 0) {
            super.setText(text, type);
            return;
        }
        SpannableStringBuilder spannable = new SpannableStringBuilder(text);
        Matcher matcher = IMAGE_TOKEN.matcher(text);
        boolean found = false;
        while (matcher.find()) {
            int id = getResources().getIdentifier(matcher.group(1), "drawable", getContext().getPackageName());
            Drawable drawable = id != 0 ? AppCompatResources.getDrawable(getContext(), id) : null;
            if (drawable != null) {
                // Scaled to the line height, keeping the aspect ratio.
                int height = getLineHeight() > 0 ? getLineHeight() : drawable.getIntrinsicHeight();
                int width = drawable.getIntrinsicHeight() > 0 && drawable.getIntrinsicWidth() > 0
                        ? height * drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight() : height;
                drawable.setBounds(0, 0, width, height);
                spannable.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                found = true;
            }
        }
        super.setText(found ? spannable : text, found ? BufferType.SPANNABLE : type);
    }
}
