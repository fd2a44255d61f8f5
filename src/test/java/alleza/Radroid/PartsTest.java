/*
 * Tests helper classes on their own rather than through a screen. It builds a _RoundButton from an
 * attribute set and checks its sizes, colours, clicks, animation and layout in a row. It runs
 * _getThisDown twice on a snapshot read from the stub database, checks zzx against uids and
 * packages set in ShadowPackageManager, and decodes a bundled GIF and one built byte by byte with
 * _GifAnimationDrawable. Only the import test calls Host.prepare, because it needs the stub
 * database server; the others use the application context alone.
 */
package alleza.Radroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.google.android.gms.common.util.zzx;
import com.google.android.gms.common.zzf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The parts other code calls. */
@RunWith(RobolectricTestRunner.class)
public class PartsTest {
    /**
     * The Robolectric application, which is new for each test.
     */
    private final Context c = RuntimeEnvironment.getApplication();

    @Test
    @Config(qualifiers = "xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real text widths
    public void roundButtonFromXmlAttributes() {
        // xhdpi has a density of 2, so 14sp becomes 28 px at the default font scale, while px
        // values stay as written. The native graphics mode gives real text widths, which the row
        // layout check at the end depends on.
        _RoundButton b = new _RoundButton(c, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.rb_showText, "true")
                .addAttribute(R.attr.rb_size, "mini")
                .addAttribute(R.attr.rb_smallSize, "true")
                .addAttribute(R.attr.rb_text, "Go")
                .addAttribute(R.attr.rb_image, "@drawable/play")
                .addAttribute(R.attr.rb_background, "@color/colorPrimary")
                .addAttribute(R.attr.rb_imageSize, "20px")
                .addAttribute(R.attr.rb_textColor, "#ff0000")
                .addAttribute(R.attr.rb_fontSize, "14sp")
                .addAttribute(R.attr.rb_shadowWidth, "3px")
                .addAttribute(R.attr.rb_textMarginTop, "5px")
                .build());
        // The mini size in pixels at this density, used for both the circle and the overlay.
        int mini = c.getResources().getDimensionPixelOffset(R.dimen.round_button_mini);
        View circle = b.findViewById(R.id.parent);
        View overlay = b.findViewById(R.id.parentToAnimate);
        TextView text = b.findViewById(R.id.text);
        ImageView image = b.findViewById(R.id.imageBtn);
        assertEquals("Go", b.getText());
        assertTrue(b.isShown());
        assertEquals(mini, circle.getLayoutParams().width);
        assertEquals(mini, overlay.getLayoutParams().height);
        assertEquals(R.drawable.play, shadowOf(image.getDrawable()).getCreatedFromResId());
        // rb_imageSize is given in px, so the image is exactly 20 wide.
        assertEquals(20, image.getLayoutParams().width);
        int primary = ContextCompat.getColor(c, R.color.colorPrimary);
        assertEquals(primary, ((ColorDrawable) circle.getBackground()).getColor());
        assertEquals(Color.RED, text.getCurrentTextColor());
        // 14sp × 2 for xhdpi = 28 px.
        assertEquals(28f, text.getTextSize(), 0.01f);
        // rb_shadowWidth of 3px sets the width of imageButton2.
        assertEquals(3, b.findViewById(R.id.imageButton2).getLayoutParams().width);
        // a small button puts its text below the circle
        assertEquals(5 + mini, ((ViewGroup.MarginLayoutParams) text.getLayoutParams()).topMargin);
        // The overlay stays hidden until an animation starts.
        assertEquals(View.GONE, overlay.getVisibility());

        b.setText("Stop");
        assertEquals("Stop", b.getText());
        b.setImage(R.drawable.rec);
        assertEquals(R.drawable.rec, shadowOf(image.getDrawable()).getCreatedFromResId());
        // setSize changes the circle and the overlay together, here to 50 px.
        b.setSize(50);
        assertEquals(50, circle.getLayoutParams().height);
        assertEquals(50, overlay.getLayoutParams().width);
        int[] clicks = {0};
        b.setOnClickListener(v -> clicks[0]++);
        circle.performClick();
        overlay.performClick();
        // A click on either the circle or the overlay reaches the button's listener, so the two
        // clicks count to 2.
        assertEquals(2, clicks[0]);
        // startAnimation shows the overlay, gives it the animation and switches the circle to
        // colorAccentWithTr; clearAnimation hides the overlay and restores colorPrimary.
        b.startAnimation(new AlphaAnimation(0, 1));
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertNotNull(overlay.getAnimation());
        assertEquals(ContextCompat.getColor(c, R.color.colorAccentWithTr), ((ColorDrawable) circle.getBackground()).getColor());
        b.clearAnimation();
        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals(primary, ((ColorDrawable) circle.getBackground()).getColor());

        _RoundButton plain = new _RoundButton(c, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.rb_image, "@drawable/play").build());
        // Without rb_showText the button reports isShown as false, while b above, which has it,
        // reports true.
        assertFalse(plain.isShown());
        // With no size attributes the circle takes round_button_big, and the text size defaults to
        // 24 px at this density.
        assertEquals(c.getResources().getDimensionPixelOffset(R.dimen.round_button_big),
                plain.findViewById(R.id.parent).getLayoutParams().width);
        assertEquals(24f, ((TextView) plain.findViewById(R.id.text)).getTextSize(), 0.01f);

        // three in a row: each as wide as its circle or its wider text, the text centred on the circle
        LinearLayout row = new LinearLayout(c);
        for (String label : Arrays.asList("A", "A longer label", "B")) {
            row.addView(new _RoundButton(c, Robolectric.buildAttributeSet().addAttribute(R.attr.rb_showText, "true")
                    .addAttribute(R.attr.rb_text, label).addAttribute(R.attr.rb_image, "@drawable/play").build()));
        }
        // Exactly 1000 px wide and an unspecified height, so each button measures its own height.
        row.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        row.layout(0, 0, 1000, row.getMeasuredHeight());
        for (int i = 0; i < 3; i++) {
            View button = row.getChildAt(i);
            View round = button.findViewById(R.id.parent);
            TextView label = button.findViewById(R.id.text);
            // A button is as wide as the larger of its circle and its label.
            assertEquals(Math.max(round.getWidth(), label.getWidth()), button.getWidth());
            // The circle's centre is taken from its parent's left edge, so the circle is expected
            // to start at that parent's left; the two centres may differ by 1 px.
            assertEquals(((View) round.getParent()).getLeft() + round.getWidth() / 2, label.getLeft() + label.getWidth() / 2, 1);
        }
        // The middle label is wider than the first button, so a long label is not cut to the width
        // of its circle.
        assertTrue(((TextView) row.getChildAt(1).findViewById(R.id.text)).getWidth() > row.getChildAt(0).getWidth());
    }

    @Test
    public void getThisDownImportsSnapshot() {
        // Starts the stub database server that the client reads from.
        Host.prepare();
        Firebase.setAndroidContext(c);
        DataSnapshot[] links = new DataSnapshot[1];
        // The listener fires once with the Links node; the one-element array lets the callback
        // hand the snapshot out of the anonymous class.
        new Firebase("https://lebanon1server.firebaseio.com/").child("Links").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                links[0] = snapshot;
            }

            @Override
            public void onCancelled(FirebaseError error) {
            }
        });
        // runUntil steps the looper so that the client's callback can be delivered.
        assertTrue(Host.runUntil(() -> links[0] != null, 20000));
        _DatabaseHandler db = new _DatabaseHandler(c, "lebanon");
        ProgressBar p = new ProgressBar(c, null, android.R.attr.progressBarStyleHorizontal);
        List<Integer> done = new ArrayList<>();
        for (int run = 0; run < 2; run++) {
            // The callback records the bar's maximum when an import completes; both runs use the
            // same database.
            new _getThisDown(links[0], db, p, v -> done.add(p.getMax())).execute();
            // A copy that is effectively final, so the lambda can read this run's count.
            int runs = run + 1;
            assertTrue(Host.runUntil(() -> done.size() == runs, 20000));
            assertEquals(View.GONE, p.getVisibility());
        }
        // four children: the bar goes to 3; a second import adds nothing
        assertEquals(Arrays.asList(3, 3), done);
        // The stations of the lebanon table after both imports, with no duplicates from the second
        // run.
        assertEquals(Arrays.asList("Beirut News", "Cedar FM", "Mountain Sport", "Sawt 93"),
                db.getAllStationsNamesOfSpecificTable("lebanon", true));
        // A station keeps its URLs in order, here the main one and then the backup.
        assertEquals(Arrays.asList("http://stations.example:8089/lebanon/cedar-fm.mp3",
                "http://stations.example:8089/lebanon/cedar-fm-backup.mp3"), db.getStationByName("Cedar FM", null).getUrls());
    }

    @Test
    public void zzxChecksUidAndSignature() {
        // zzf is reached through static calls, so its trusted set is cleared first to keep the
        // result independent of test order.
        zzf.clearTrusted();
        ShadowPackageManager pm = shadowOf(c.getPackageManager());
        pm.setPackagesForUid(1001, "com.example.one");
        // zzd holds only when the uid owns that package: uid 1001 owns com.example.one, while
        // another package or another uid fails.
        assertTrue(zzx.zzd(c, 1001, "com.example.one"));
        assertFalse(zzx.zzd(c, 1001, "com.example.two"));
        assertFalse(zzx.zzd(c, 1002, "com.example.one"));

        pm.setPackagesForUid(1003, "com.google.android.gms");
        // owned but not installed
        assertFalse(zzx.zze(c, 1003));
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        Signature signature = new Signature(new byte[]{1, 2, 3, 4});
        gms.signatures = new Signature[]{signature};
        pm.installPackage(gms);
        // The package is now installed, but its signature is not trusted yet, so the check still
        // fails. After the signature is trusted it passes for 1003, and it fails for 1001, which
        // does not own the package.
        assertFalse(zzx.zze(c, 1003));
        zzf.trust(signature.toByteArray());
        assertTrue(zzx.zze(c, 1003));
        assertFalse(zzx.zze(c, 1001));
    }

    @Test
    public void gifDecodesEveryFrameWithItsDelay() throws IOException {
        // The bundled animation has 3 frames of 250 ms each.
        _GifAnimationDrawable load = new _GifAnimationDrawable(c.getResources().openRawResource(R.raw.load));
        assertEquals(3, load.getNumberOfFrames());
        for (int i = 0; i < 3; i++) {
            assertEquals(250, load.getDuration(i));
        }

        // 1 x 4 pixels: a red frame for 50 ms, then an interlaced one for 10 ms (shown as 100 ms)
        byte[] gif = gif(new int[]{5, 1}, new boolean[]{false, true}, new int[][]{{1, 1, 1, 1}, {1, 2, 3, 1}});
        // The delays are given in 1/100 s: 5 gives 50 ms, and 1 would give 10 ms but is read back
        // as 100.
        _GifAnimationDrawable d = new _GifAnimationDrawable(new ByteArrayInputStream(gif));
        assertEquals(2, d.getNumberOfFrames());
        assertEquals(50, d.getDuration(0));
        assertEquals(100, d.getDuration(1));
        // The last row (y = 3) of frame 0 holds colour index 1, which is red.
        assertEquals(Color.RED, ((BitmapDrawable) d.getFrame(0)).getBitmap().getPixel(0, 3));
        // interlaced rows come as 0, 2, 1, 3
        int[] column = new int[4];
        ((BitmapDrawable) d.getFrame(1)).getBitmap().getPixels(column, 0, 1, 0, 0, 1, 4);
        // Frame 1 stores the indices 1, 2, 3, 1 in the interlaced order of rows 0, 2, 1, 3. That
        // puts green (2) in row 2 and blue (3) in row 1, so reading down gives red, blue, green,
        // red.
        assertEquals(Arrays.toString(new int[]{Color.RED, Color.BLUE, Color.GREEN, Color.RED}), Arrays.toString(column));

        // a file cut inside the second frame keeps the first
        byte[] cut = Arrays.copyOf(gif, gif.length - 5);
        // The last 5 bytes are the trailer, the block terminator and 3 of the second frame's 4
        // data bytes, so only the first frame survives.
        assertEquals(1, new _GifAnimationDrawable(new ByteArrayInputStream(cut)).getNumberOfFrames());
        try {
            // Data that does not start with a GIF header makes the constructor throw IOException.
            new _GifAnimationDrawable(new ByteArrayInputStream("PNG, not a GIF".getBytes()));
            fail();
        } catch (IOException expected) {
        }
    }

    /** A 1-pixel-wide GIF with the colours black, red, green, blue; delays in 1/100 s. */
    private static byte[] gif(int[] delays, boolean[] interlaced, int[][] frames) {
        // Writes the GIF89a signature, then the screen descriptor and a four-colour table, then
        // for each frame a delay extension, an image descriptor and one data sub-block, and
        // finally the trailer.
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write('G');
        o.write('I');
        o.write('F');
        o.write('8');
        o.write('9');
        o.write('a');
        // The first frame's height is used for the screen and for every frame, so all frames must
        // have the same length.
        int height = frames[0].length;
        write(o, 1, 0, height, 0, 0x81, 0, 0, 0, 0, 0, 0xFF, 0, 0, 0, 0xFF, 0, 0, 0, 0xFF);
        for (int f = 0; f < frames.length; f++) {
            // Only the low byte of each delay is written, so delays here stay below 256. The
            // interlace flag is set per frame, and the final 2 is the minimum code size, which
            // makes 4 the clear code, 5 the end code and 3 bits the starting code width.
            write(o, 0x21, 0xF9, 4, 0, delays[f], 0, 0, 0, 0x2C, 0, 0, 0, 0, 1, 0, height, 0, interlaced[f] ? 0x40 : 0, 2);
            // a clear code before every pixel keeps the codes at 3 bits; 5 ends the data
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            // Codes are packed least significant bit first into one long: 6 bits per pixel plus 3
            // for the end code, so the long holds at most 10 pixels (10 × 6 + 3 = 63 bits).
            int bits = 0;
            long acc = 0;
            for (int i = 0; i <= frames[f].length; i++) {
                // For pixel value p this adds 4 | p << 3, a clear code followed by p; the extra
                // pass after the last pixel adds the end code 5. For {1,1,1,1} the first code is
                // 12 and the total is 4 × 6 + 3 = 27 bits.
                acc |= (i < frames[f].length ? (4 | (long) frames[f][i] << 3) : 5) << bits;
                bits += i < frames[f].length ? 6 : 3;
            }
            // Emits the low byte until every bit is out: 27 bits give 4 bytes, with the loop
            // passing at 27, 19, 11 and 3.
            for (; bits > 0; bits -= 8, acc >>>= 8) {
                data.write((int) (acc & 0xFF));
            }
            // The whole frame fits in one sub-block: a size byte, the data and a zero-length block
            // that ends the frame.
            o.write(data.size());
            o.write(data.toByteArray(), 0, data.size());
            o.write(0);
        }
        // 0x3B is the GIF trailer that ends the file.
        o.write(0x3B);
        return o.toByteArray();
    }

    private static void write(ByteArrayOutputStream o, int... bytes) {
        // ByteArrayOutputStream.write keeps only the low 8 bits of each int.
        for (int b : bytes) {
            o.write(b);
        }
    }
}
