/*
 * Builds a round button by inflating round_button into itself and setting it up from the
 * _RoundButton styleable attributes. The layout has a resting circle (parent) that holds the
 * image, a second circle (parentToAnimate) that is shown only while animating, a caption and two
 * shadow images. Click listeners go to both circles instead of to the layout itself.
 * startAnimation shows the second circle and tints the first, and clearAnimation puts back the
 * background kept in resBack and hides the second circle again.
 */
package alleza.Radroid;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class _RoundButton extends RelativeLayout {

    TextView textView;
    ImageView imageView;
    RelativeLayout parent;
    RelativeLayout parentToAnimate;
    RelativeLayout parentga3;
    /**
     * Background resource from rb_background, kept so that clearAnimation can restore it after
     * startAnimation swaps in the accent colour.
     */
    int resBack=0;

    public _RoundButton(Context context, AttributeSet attrs ){
        super(context, attrs);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.round_button, this);

        parentga3 = findViewById(R.id.parentga3);
        parent = view.findViewById(R.id.parent);
        parentToAnimate = view.findViewById(R.id.parentToAnimate);
        imageView = view.findViewById(R.id.imageBtn);
        textView = view.findViewById(R.id.text);

        // Shadow images; both get the width from rb_shadowWidth.
        ImageView iv = view.findViewById(R.id.imageButton);
        ImageView iv2 = view.findViewById(R.id.imageButton2);

        // Must be recycled, at the end of the constructor, after every attribute has been read.
        TypedArray args = context.obtainStyledAttributes(attrs,R.styleable._RoundButton,0, 0);
        // rb_text is tried as a string first. If that gives null, it is read as an int and used as
        // a string resource id, and 0 means no text.
        int size=0;
        boolean isTvVisible;
        String text = args.getString(R.styleable._RoundButton_rb_text);
        isTvVisible = args.getBoolean(R.styleable._RoundButton_rb_showText, false);
        if(isTvVisible){
            textView.setVisibility(VISIBLE);
            if(text!=null){
                textView.setText(text);
            }else{
                if(args.getInt(R.styleable._RoundButton_rb_text,0) != 0){
                    text = getResources().getString(args.getInt(R.styleable._RoundButton_rb_text,0));
                    textView.setText(text);
                }
            }
        }else{
            textView.setVisibility(GONE);
        }
        // rb_size picks the diameter: 0 big, 1 middle, 2 mini. Any other value leaves size at 0.
        if(args.getInt(R.styleable._RoundButton_rb_size,0) == 0){
            size = getResources().getDimensionPixelOffset(R.dimen.round_button_big);
        }else if(args.getInt(R.styleable._RoundButton_rb_size,0) == 1){
            size = getResources().getDimensionPixelOffset(R.dimen.round_button_middle);
        }else if(args.getInt(R.styleable._RoundButton_rb_size,0) == 2){
            size = getResources().getDimensionPixelOffset(R.dimen.round_button_mini);
        }
        // Width and height are equal, so both circles get the same square box; the second one is
        // also centred horizontally.
        parent.setLayoutParams(new LinearLayout.LayoutParams(size,size));
        LayoutParams l =new LayoutParams(size,size);
        l.addRule(CENTER_HORIZONTAL);
        parentToAnimate.setLayoutParams(l);

       // The two-argument getDrawable exists only from API 21. rb_image must be a drawable, because
       // id 0 cannot be resolved.
       if(Build.VERSION.SDK_INT >=21){
           imageView.setImageDrawable(getResources().getDrawable(args.getResourceId(R.styleable._RoundButton_rb_image,0),null));
        }else{
           imageView.setImageDrawable(getResources().getDrawable(args.getResourceId(R.styleable._RoundButton_rb_image,0)));
        }
        resBack=args.getResourceId(R.styleable._RoundButton_rb_background,0);

        // Without rb_imageSize the image is 32 pixels square, because the default is taken as raw
        // pixels and not as dp.
        float drawableSize = args.getDimension(R.styleable._RoundButton_rb_imageSize,32);
        imageView.getLayoutParams().width=(int)drawableSize;
        imageView.getLayoutParams().height=(int)drawableSize;

        float marginTop = args.getDimension(R.styleable._RoundButton_rb_textMarginTop,0);
        boolean smallSize = args.getBoolean(R.styleable._RoundButton_rb_smallSize,false);

        // With rb_smallSize the caption's top margin also adds the circle's diameter; e.g. a
        // marginTop of 4 px and a size of 56 px give a 60 px margin.
        if(smallSize){
            // The new RelativeLayout params copy only the width and height from the inflated ones,
            // so any rules or margins set in XML are dropped.
            LayoutParams layoutParams = new LayoutParams(textView.getLayoutParams().width, textView.getLayoutParams().height);
            layoutParams.setMargins(0, (int) marginTop+size, 0, 0);
            textView.setLayoutParams(layoutParams);
        }else {
            LayoutParams layoutParams = new LayoutParams(textView.getLayoutParams().width, textView.getLayoutParams().height);
            layoutParams.setMargins(0, (int) marginTop, 0, 0);
            textView.setLayoutParams(layoutParams);
        }
        // The text is centred on the circle, which the layout centres in the button.
        ((LayoutParams) textView.getLayoutParams()).addRule(CENTER_HORIZONTAL);
        // getDimension gives pixels; without the attribute the text is 12sp.
        float fontSize = args.getDimension(R.styleable._RoundButton_rb_fontSize, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);

        // Without rb_textColor the colour is 0, which is fully transparent.
        int color = args.getColor(R.styleable._RoundButton_rb_textColor,0);
        textView.setTextColor(color);

        // rb_shadowWidth sets the width of both shadow images.
        float shadows = args.getDimension(R.styleable._RoundButton_rb_shadowWidth,0);
        iv.getLayoutParams().width=(int)shadows;
        iv2.getLayoutParams().width=(int)shadows;
        // Both circles start with the rb_background resource; a resBack of 0 removes the
        // background.
        parent.setBackgroundResource(resBack);
        parentToAnimate.setBackgroundResource(resBack);
        // The animated circle stays hidden until startAnimation is called.
        parentToAnimate.setVisibility(GONE);
        args.recycle();


    }


    public String getText(){

        return textView.getText().toString();
    }
    public void setText( String text){

        textView.setText(text);
    }
    public void setImage(@DrawableRes int image){
        imageView.setImageResource(image);
    }
    public void setImage(@Nullable Drawable image) {
        imageView.setImageDrawable(image);
    }
    /**
     * Resizes both circles by editing their current layout params in place, always keeping the
     * width equal to the height.
     */
    public void setSize(int size){
        parent.getLayoutParams().height=size;
        parent.getLayoutParams().width =size;
        parentToAnimate.getLayoutParams().height=size;
        parentToAnimate.getLayoutParams().width =size;
    }
    /**
     * The layout's own listener is cleared and the same listener is set on both circles, so a
     * click on either one reaches it, whether or not the button is animating.
     */
    @Override
    public void setOnClickListener(OnClickListener ocl){
           super.setOnClickListener(null);
           parent.setOnClickListener(ocl);
           parentToAnimate.setOnClickListener(ocl);
    }
    public void showText(){
        textView.setVisibility(VISIBLE);
    }
    /**
     * Unlike View.isShown, this only reports whether the caption is VISIBLE, not whether the
     * button itself is on screen.
     */
    @Override
    public boolean isShown(){
        return (textView.getVisibility() == VISIBLE);
    }
    public void hideText(){
        textView.setVisibility(GONE);
    }
    /**
     * super.clearAnimation stops only an animation on the layout itself, not this class's
     * override. The second circle is then shown, the first is tinted with colorAccentWithTr, and
     * the animation runs on the second circle only.
     */
    @Override
    public void startAnimation(Animation animation){
        super.clearAnimation();
        parentToAnimate.setVisibility(VISIBLE);
        parent.setBackgroundResource(R.color.colorAccentWithTr);
        parentToAnimate.startAnimation(animation);
    }
    /**
     * Reverses startAnimation: puts back the stored background, stops the animation on the second
     * circle and hides that circle again.
     */
    @Override
    public  void clearAnimation(){
        parent.setBackgroundResource(resBack);
        parentToAnimate.clearAnimation();
        parentToAnimate.setVisibility(GONE);
    }
}
