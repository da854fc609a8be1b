/*
 * Checks under Robolectric that a DecoratedTextView draws its text into a bitmap shown by its own
 * ImageView. It also checks, through reflection, that the private fill paint is kept at three
 * times the text size, both after the setters and with the defaults.
 */
package ja.burhanrashid52.photoeditor;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextPaint;
import android.widget.ImageView;

import com.example.samplestickerapp.HomeActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class DecoratedTextViewTest {

    @BeforeClass
    public static void startStandIns() {
        StandIns.server();
    }

    @Test
    public void rendersTextIntoItsImageView() throws Exception {
        // The view needs a real Activity context. setup() takes the activity through create, start
        // and resume.
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        DecoratedTextView view = new DecoratedTextView(activity, Robolectric.buildAttributeSet().build());
        view.setText("Hi");
        view.setTextSize(40f);
        view.setTextColor(Color.RED);
        view.setStrokeColor(Color.BLUE);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        view.renderText();

        // Reading the bitmap back from the ivDecoratedTextView child lets assertSame prove that
        // getBitmap() returns the same object the ImageView shows.
        Bitmap shown = ((BitmapDrawable) ((ImageView) view.findViewById(R.id.ivDecoratedTextView)).getDrawable()).getBitmap();
        assertSame(view.getBitmap(), shown);
        assertTrue(shown.getWidth() > 0 && shown.getHeight() > 0); // pixels: legacy graphics paints nothing
        // textPaint is private, so it is read through reflection. The same Field serves for the
        // second view below.
        Field paint = DecoratedTextView.class.getDeclaredField("textPaint");
        paint.setAccessible(true);
        TextPaint fill = (TextPaint) paint.get(view);
        assertEquals(120f, fill.getTextSize(), 0f); // three times the size set

        DecoratedTextView plain = new DecoratedTextView(activity, Robolectric.buildAttributeSet().build());
        TextPaint plainFill = (TextPaint) paint.get(plain);
        assertEquals(Color.WHITE, plainFill.getColor()); // the defaults that the getters report
        // With no setTextSize call, the expected size comes from getTextSize() rather than a fixed
        // number, so only the ratio is tested.
        assertEquals(3 * plain.getTextSize(), plainFill.getTextSize(), 0f);
    }
}
