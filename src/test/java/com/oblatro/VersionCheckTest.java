/*
 * Runs the app against a copy of the demo library whose MinimumVersion is raised to 1.1, and
 * expects the upgrade dialog with its fixed message and no current view.
 */
package com.oblatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.oblatro.stubs.AndroidHost;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class VersionCheckTest extends AppTest {

	@Override
	protected File library() throws Exception {
		File library = File.createTempFile("library", ".xml");
		library.deleteOnExit();
		// The temporary copy is deleted when the JVM exits. The replace matches only the exact
		// text MinimumVersion="1.0", so a demo file with any other value would be copied
		// unchanged.
		Files.writeString(library.toPath(), Files.readString(AndroidHost.DEMO_LIBRARY.toPath())
				.replace("MinimumVersion=\"1.0\"", "MinimumVersion=\"1.1\""));
		return library;
	}

	@Test
	public void aForcedUpgradeShowsTheUpgradeDialogInsteadOfStarting() {
		activity = host.startApp();
		settle(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("This version is no longer supported. Please upgrade Oblatro.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(currentView());
	}
}
