/*
 * Drives attachment handling through the page bridge of a logged-in portal against a local JBIZ
 * server: downloading and opening a file, sending an edited copy back, a failed download, and the
 * attachment viewer screen.
 */
package com.callavel.yn.ydxtbgpt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AttachmentTest {
	private String host;
	private PortalActivity portal;
	private File temp;

	@Before
	public void setUp() throws Exception {
		host = Jbiz.start();
		portal = Jbiz.portal(host);
		// This is the same folder that Attachment.getTempDir writes to.
		temp = new File(Environment.getExternalStorageDirectory(), "Callavel/temp");
	}

	@After
	public void tearDown() {
		Jbiz.stop();
	}

	@Test
	public void browseDocOpensWordFileAndEditDocSendsItBack() throws Exception {
		Jbiz.bridge(portal, "browseDoc", "1001");
		File local = new File(temp, "1001.doc");
		assertTrue(local.exists());
		// The viewer intent carries the downloaded file's URI and the Word type mapped from .doc.
		Intent viewer = shadowOf(portal).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals(Uri.fromFile(local), viewer.getData());
		assertEquals("application/msword", viewer.getType());

		// editDoc sends the edited local copy back: the server's stored file then holds the new
		// text and the local copy is removed, so a second editDoc only toasts that nothing was
		// edited.
		Files.write(local.toPath(), "修改后的通知".getBytes(StandardCharsets.UTF_8));
		Jbiz.bridge(portal, "editDoc", "1001", "JBIZ", "T_DOC", "FILEID", "1001");
		assertEquals("修改后的通知", new String(Files.readAllBytes(new File(Jbiz.data, "files/1001.doc").toPath()), StandardCharsets.UTF_8));
		assertFalse(local.exists());
		Jbiz.bridge(portal, "editDoc", "1001", "JBIZ", "T_DOC", "FILEID", "1001");
		assertEquals("没有编辑文件不用提交!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void unknownIdLeavesNoFile() throws Exception {
		Jbiz.bridge(portal, "browseDoc", "9999");
		assertEquals("文件获取失败!", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(portal).getNextStartedActivity());
		// An unknown id fails before Attachment calls mkdirs, so the temp folder is never created.
		assertFalse(temp.exists());
	}

	@Test
	public void attachmentViewCutsLongTitleLoadsAndCloses() {
		Intent intent = new Intent().putExtra("docTitle", "二零二六年度各部门工作总结汇总表.doc")
				.putExtra("docUrl", "http://" + host + "/JBIZ/downloadAction?fileid=1001");
		AttachmentActivity view = Robolectric.buildActivity(AttachmentActivity.class, intent).setup().get();
		// The 20-character title is cut to its first 13 characters plus ...
		assertEquals("二零二六年度各部门工作总结...", ((TextView) view.findViewById(R.id.attachTitle)).getText().toString());
		// The viewer loads docUrl as given, and the close button finishes the activity.
		assertEquals("http://" + host + "/JBIZ/downloadAction?fileid=1001",
				shadowOf((WebView) view.findViewById(R.id.attachViewMain)).getLastLoadedUrl());
		view.findViewById(R.id.closeAttach).performClick();
		assertTrue(view.isFinishing());
	}
}
