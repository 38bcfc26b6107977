package com.syronia.mediaconverter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class Progress2Test {
	@Before
	public void setUp() throws Exception {
		Services.start();
	}

	private Intent progress2(File from, String type, String toExt) {
		return new Intent(RuntimeEnvironment.getApplication(), Progress2.class)
				.putExtra("type", type).putExtra("from_path", from.getAbsolutePath()).putExtra("to_ext", toExt);
	}

	@Test
	public void convertsAVideoThroughPandaAndOpensSuccess() throws Exception {
		File from = new File(RuntimeEnvironment.getApplication().getFilesDir(), "clip.avi");
		Files.write(from.toPath(), "video bytes".getBytes());
		Progress2 progress = Robolectric.buildActivity(Progress2.class, progress2(from, "video", "MP4")).setup().get();
		Intent success = Services.run(progress);
		assertEquals(Success.class.getName(), success.getComponent().getClassName());
		File to = new File(from.getParent(), "clip.mp4");
		assertEquals(to.getAbsolutePath(), success.getStringExtra("to_path"));
		assertArrayEquals("video bytes".getBytes(), Files.readAllBytes(to.toPath()));
	}
}
