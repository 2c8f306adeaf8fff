/*
 * Drives the profile settings screen against the test's driver record. Setup fills the record,
 * opens the main screen and then the profile, and waits until the name field shows the loaded
 * name. The tests edit fields, pick a colour through the picker dialog or a photo through an
 * activity result, then tap save. They check the driver record and driverSettingsPreferences once
 * the profile screen is gone. Two tests stand apart: one expects a save without a session to show
 * the unknown_error text, and one checks the sample-size helper's numbers.
 */
package com.ralmenex.driver.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.jallanor.AdjustmentDialog;
import com.jallanor.views.ColorPickerView;
import com.ralmenex.driver.R;
import com.ralmenex.driver.StandInTest;
import com.ralmenex.driver.stubs.Device;
import com.ralmenex.driver.ui.MainActivity;
import com.ralmenex.driver.ui.util.MyColorPickerView;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ProfileTest extends StandInTest {
    private MainActivity main;
    private ProfileSettingsFragment profile;

    @Before
    public void openTheProfile() throws Exception {
        driver.name = "Ann Lee";
        driver.phone = "79001112233";
        driver.carMark = "Kia";
        driver.carModel = "Rio";
        driver.carNumber = "AB 123 C";
        driver.carColor = "#3366CC";
        driver.carClass = 2;
        // childSit is true and smoke is absent, which is why the child seat box is expected
        // checked and the smoke box unchecked.
        driver.props = new JSONObject().put("airConditioner", true).put("baggage", true).put("childSit", true);
        main = openMainScreen().get();
        main.showProfileSettings(null);
        profile = (ProfileSettingsFragment) shown(main);
        // The fields are filled only after loading, so the test waits for the name instead of
        // reading them right away.
        Device.await(() -> text(profile.getView(), R.id.name).equals("Ann Lee"));
    }

    private void save() {
        profile.getView().findViewById(R.id.settings_save).performClick();
    }

    @Test
    public void theProfileLoadsAndSavesUnchangedAsItCame() {
        assertEquals("79001112233", text(profile.getView(), R.id.phone_number));
        assertEquals("Rio", text(profile.getView(), R.id.car_model));
        // The stored text "#3366CC" is expected back as the opaque int 0xFF3366CC, so the colour
        // view adds a full alpha byte on load.
        assertEquals(0xFF3366CC, ((MyColorPickerView) profile.getView().findViewById(R.id.settings_color)).getColor());
        // carClass 2 is expected at spinner position 1, so the spinner index is the class minus
        // one, and saving must map it back to 2.
        assertEquals(1, ((Spinner) profile.getView().findViewById(R.id.amount_class)).getSelectedItemPosition());
        assertTrue(((CheckBox) profile.getView().findViewById(R.id.settings_child_seat)).isChecked());
        assertFalse(((CheckBox) profile.getView().findViewById(R.id.settings_smoke)).isChecked());

        save();
        Device.await(() -> !(shown(main) instanceof ProfileSettingsFragment));
        assertEquals("#3366CC", driver.carColor);
        assertEquals(2, driver.carClass);
        assertTrue(driver.props.optBoolean("childSit"));
        assertFalse(driver.props.optBoolean("smoke"));
        // driverCarKey is expected to be the mark and model joined by one space, "Kia" and "Rio"
        // giving "Kia Rio".
        assertEquals("Kia Rio", prefs("driverSettingsPreferences").getString("driverCarKey", ""));
    }

    @Test
    public void aPickedColourAndPhotoAreSaved() throws Exception {
        MyColorPickerView color = profile.getView().findViewById(R.id.settings_color);
        ((ViewGroup) color).getChildAt(0).performClick();
        AdjustmentDialog dialog = (AdjustmentDialog) ShadowDialog.getLatestDialog();
        ColorPickerView picker = (ColorPickerView) dialog.getContentContainer().getChildAt(0);
        // The touch lands 30% across and halfway down the picker, so the picker must already have
        // a non-zero size here.
        shown(main);
        long now = SystemClock.uptimeMillis();
        picker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, picker.getWidth() * 0.3f, picker.getHeight() * 0.5f, 0));
        int picked = picker.getColor();
        // The picked colour must differ from the loaded one, or the saved-colour check at the end
        // would prove nothing.
        assertNotEquals(0xFF3366CC, picked);
        dialog.getPositiveButton().performClick();
        assertEquals(picked, color.getColor());

        // A real 300 by 200 PNG is written to the cache directory so the pick result carries a
        // file Uri that can be opened.
        File photo = new File(app.getCacheDir(), "photo.png");
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", photo);
        profile.getView().findViewById(R.id.image_driver).performClick();
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        // The result is delivered to the very intent the screen started for a result, so the
        // screen's handler sees its own request.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        ((EditText) profile.getView().findViewById(R.id.name)).setText("Ann Smith");

        save();
        Device.await(() -> !(shown(main) instanceof ProfileSettingsFragment) && driver.image != null);
        assertEquals("Ann Smith", driver.name);
        // Masking with 0xFFFFFF drops the alpha byte, and %06X pads to six upper-case hex digits,
        // so 0xFF12AB34 must be saved as "#12AB34".
        assertEquals(String.format("#%06X", picked & 0xFFFFFF), driver.carColor);
        assertNotNull(driver.image);
    }

    @Test
    public void aPictureTakenWithTheCameraIsSaved() {
        profile.getView().findViewById(R.id.image_driver).performClick();
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        // The camera path returns a Bitmap in the data extra instead of a Uri, and the test
        // expects it to be saved too.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888)));
        save();
        Device.await(() -> !(shown(main) instanceof ProfileSettingsFragment) && driver.image != null);
    }

    @Test
    public void aFailedSaveShowsTheError() {
        // With no session id, the save is expected to fail and to show the unknown_error text in
        // the error view.
        driver.sid = null;
        save();
        Device.await(() -> !text(profile.getView(), R.id.error).isEmpty());
        assertEquals(main.getString(R.string.unknown_error), text(profile.getView(), R.id.error));
    }

    @Test
    public void aPhotoIsSampledDownToAbout128PixelsOnItsShortSide() {
        // The expected values fit the shorter side divided by 128 and truncated. 480/128 = 3.75
        // gives 3, 3000/128 ≈ 23.4 gives 23, and 50/128 gives 0, so an image with a side under 128
        // gets 0.
        assertEquals(3, profile.calculateInSampleSize(640, 480));
        assertEquals(23, profile.calculateInSampleSize(3000, 4000));
        assertEquals(0, profile.calculateInSampleSize(100, 50));
    }
}
