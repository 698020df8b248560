package com.melneren.dtv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.Evtatro.tvservice.tvservice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

/**
 * The start. Robolectric is the host that runs the app here; this does the host's part and no more:
 * external storage mounted, tvservice created and handed to bindService, a tuner stick plugged in
 * with permission. Then MainActivity is launched through its lifecycle, the tuner opens, and the
 * screen is written to target/screen.png with the texts it shows printed.
 * Run: mvn -B test -Dtest=StartApp (the stick's air: -Ddtv.air=FILE, stubs/air.txt by default)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class StartApp {
	/** A stick that UsbDRV supports, and whose init progress MainActivity shows (0x1F4D:0xA692). */
	static final int STICK_VENDOR = 0x1F4D;
	static final int STICK_PRODUCT = 0xA692;

	/** The host's part: storage mounted and tvservice bound; hand the controller back to {@link #stop}. */
	static ServiceController<tvservice> host() {
		// External storage must be mounted, since recordings and the media list use the external
		// cache directory.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The service is created here and its binder registered under the app's component name, so
		// the activity's bindService connects to this instance.
		ServiceController<tvservice> service = Robolectric.buildService(tvservice.class).create();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName("com.melneren.dtv", tvservice.class.getName()), service.get().onBind(null));
		return service;
	}

	static void stop(ServiceController<tvservice> service) {
		// Drains posted work before destroy, so nothing queued runs against a destroyed service.
		shadowOf(Looper.getMainLooper()).idle();
		service.destroy();
	}

	/** Plugs in a stick: one interface with a bulk endpoint in and out. */
	static UsbDevice plugStick(int vendorId, int productId, boolean permission) {
		// Interface class 0xff is vendor specific. Endpoint 0x81 is bulk IN (bit 7 set) and 0x02
		// is bulk OUT, each with 512-byte packets.
		UsbInterface usbInterface = new UsbInterface(0, 0, "tuner", 0xff, 0, 0);
		usbInterface.setEndpoints(new UsbEndpoint[] { new UsbEndpoint(0x81, 2, 512, 0), new UsbEndpoint(0x02, 2, 512, 0) });
		// Attribute 0x80 sets the bit the USB standard requires in every configuration.
		UsbConfiguration configuration = new UsbConfiguration(1, "config", 0x80, 250);
		configuration.setInterfaces(new UsbInterface[] { usbInterface });
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, productId, 0, 0, 0, "Geniatech",
				"TV stick", "1.0", new UsbConfiguration[] { configuration }, "0001", false, false, false, false, false)
				.build(new IUsbSerialReader.Stub() {
					public String getSerial(String packageName) {
						return "0001";
					}
				});
		Application app = RuntimeEnvironment.getApplication();
		// The permission flag decides what hasPermission reports for this device. Plugging the
		// same device again updates it.
		shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, permission);
		return device;
	}

	/** Creates, starts, resumes and shows MainActivity. */
	static ActivityController<MainActivity> launch() {
		// setup() runs create, start, post-create, resume and visible, so the views are laid out
		// when this returns.
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	/** Runs the main looper until the condition holds, as the tuner's threads post to it. */
	static void idleUntil(BooleanSupplier condition) {
		// Up to 500 rounds with a 10 ms sleep between them, about five seconds beyond the time
		// spent idling.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return;
			}
		}
		throw new AssertionError("timed out");
	}

	/** The tuner has opened, or found no stick. */
	static void waitForTuner(MainActivity activity) {
		// image_load goes GONE once the tuner has opened or no stick was found.
		idleUntil(() -> activity.findViewById(R.id.image_load).getVisibility() == View.GONE);
	}

	@Test
	public void start() throws Exception {
		ServiceController<tvservice> service = host();
		plugStick(STICK_VENDOR, STICK_PRODUCT, true);
		MainActivity activity = launch().get();
		waitForTuner(activity);

		View screen = activity.getWindow().getDecorView();
		// The decor view has its size from setup(), so the bitmap matches the screen.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written to target/screen.png; it shows:");
		printTexts(screen);
		stop(service);
	}

	private static void printTexts(View view) {
		// Hidden subtrees are skipped, so only what the screen shows is printed.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
		}
	}
}
