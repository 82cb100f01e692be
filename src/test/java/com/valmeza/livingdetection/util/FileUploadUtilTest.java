/*
 * Checks FileUploadUtil.uploadFile against LocalServer's multipart upload endpoint. setUp writes a
 * random video file, and policy() builds the Base64 JSON upload policy that points at the server.
 * Each test uploads that file and then looks at what the server stored. The server stores a file
 * only when key, policy, access id, signature and file are all present, so leaving out the
 * signature must give false and store nothing.
 */
package com.valmeza.livingdetection.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valmeza.livingdetection.stubs.LocalServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class FileUploadUtilTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private LocalServer server;
    private File video;
    private byte[] bytes;

    @Before
    public void setUp() throws Exception {
        server = LocalServer.start();
        bytes = new byte[20_000];
        // Seed 7 gives the same 20,000 bytes on every run, and random content makes any truncation
        // or re-encoding show up in the byte comparison.
        new Random(7).nextBytes(bytes);
        video = tmp.newFile("ldt.mp4");
        Files.write(video.toPath(), bytes);
    }

    @After
    public void tearDown() {
        // stop() also deletes the upload directory, so no stored file carries over into the next
        // test.
        server.stop();
    }

    private String policy(boolean withSignature) throws Exception {
        JSONObject p = new JSONObject()
                .put("accessid", "LTAI-test")
                .put("host", server.baseURL() + LocalServer.UPLOAD_PATH)
                .put("fileName", "ldt.mp4")
                .put("dir", "videos/2024/")
                .put("policy", "eyJleHBpcmF0aW9uIjoiMjA5OS0wMS0wMVQwMDowMDowMFoifQ==");
        if (withSignature) p.put("signature", "c2lnbmF0dXJl");
        return Base64.getEncoder().encodeToString(p.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void uploadFile_storesTheFileAtDirPlusFileName() throws Exception {
        assertTrue(FileUploadUtil.uploadFile(video.getPath(), policy(true)));
        assertArrayEquals(bytes, Files.readAllBytes(server.stored("videos/2024/ldt.mp4").toPath()));
    }

    @Test
    public void uploadFile_policyWithoutSignature_returnsFalse() throws Exception {
        assertFalse(FileUploadUtil.uploadFile(video.getPath(), policy(false)));
        assertFalse(server.stored("videos/2024/ldt.mp4").exists());
    }
}
