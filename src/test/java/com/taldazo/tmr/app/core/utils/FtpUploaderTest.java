package com.taldazo.tmr.app.core.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.taldazo.tmr.app.testing.AppTestSupport;

import org.apache.ftpserver.FtpServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FtpUploaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private FtpServer server;
    private File home;
    private Context ctx;

    @Before
    public void startServer() throws Exception {
        home = tmp.newFolder("ftp-home");
        // 主机取自登录页保存的业务服务器地址，端口取自设置，账号用默认 anonymous
        server = AppTestSupport.startFtpServer(home);
        ctx = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void storesFileOnServerOfBusinessHostAndFailsWhenServerIsGone() throws Exception {
        byte[] content = "backup-bytes".getBytes(StandardCharsets.UTF_8);
        File local = tmp.newFile("tmr_sync_u1_0_2026-01-01_120000.db");
        Files.write(local.toPath(), content);

        assertTrue(FtpUploader.upload(local, local.getName(), "/tmr"));
        assertArrayEquals(content, Files.readAllBytes(new File(home, "tmr/" + local.getName()).toPath()));

        server.stop();
        assertFalse(FtpUploader.upload(local, local.getName(), "/tmr"));
    }

    @Test
    public void weightLogUploadSendsArchivedLogsOnlyAndDeletesThem() throws Exception {
        File dir = ctx.getExternalFilesDir("weight_logs");
        File archived = new File(dir, "weight_2026-01-01_080000-093000.csv");
        File open = new File(dir, "weight_2026-01-01_100000.csv");
        Files.write(archived.toPath(), "t,1.00".getBytes(StandardCharsets.UTF_8));
        Files.write(open.toPath(), "t,2.00".getBytes(StandardCharsets.UTF_8));

        FtpUploadHelper.uploadWeightLogs(ctx);

        assertTrue(new File(home, "tmr/weight_logs/" + archived.getName()).exists());
        assertFalse(archived.exists());
        assertFalse(new File(home, "tmr/weight_logs/" + open.getName()).exists());
        assertTrue(open.exists());
    }
}
