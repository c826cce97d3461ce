package com.taldazo.tmr.app.core.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class FtpUploaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private FtpServer server;
    private File home;
    private Context ctx;

    @Before
    public void startServer() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        home = tmp.newFolder("ftp-home");
        FtpServerFactory serverFactory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(port);
        serverFactory.addListener("default", listener.createListener());
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        BaseUser anonymous = new BaseUser();
        anonymous.setName("anonymous");
        anonymous.setHomeDirectory(home.getAbsolutePath());
        anonymous.setAuthorities(Collections.singletonList(new WritePermission()));
        users.save(anonymous);
        serverFactory.setUserManager(users);
        server = serverFactory.createServer();
        server.start();

        // 主机取自登录页保存的业务服务器地址，端口取自设置，账号用默认 anonymous
        ctx = RuntimeEnvironment.getApplication();
        ctx.getSharedPreferences("login_pref", Context.MODE_PRIVATE).edit()
                .putString("server_url", "http://127.0.0.1:8080").commit();
        ctx.getSharedPreferences("tmr_settings", Context.MODE_PRIVATE).edit()
                .putInt("ftp_port", port).commit();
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
