/*
 * Robolectric tests that drive MainActivity through its public calls. They check return values,
 * started intents, requested permissions and the messages that reach the game. Messages are read
 * back from the log, because UnityPlayer here logs each UnitySendMessage under the tag "Unity".
 * Before each test the billing store's static state is reset and a fresh activity is launched.
 */
package com.dorvato.okkgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Replaced before every test by start(); tests that need a deep link launch a second activity
     * instead.
     */
    private MainActivity activity;

    @Before
    public void start() {
        // BillingClient keeps its catalogue, owned purchases and paid token in static fields, so
        // without this reset one test's purchases would leak into the next.
        BillingClient.reset();
        activity = launch(null);
        // Drops anything started during launch, so getNextStartedActivity in a test sees only what
        // that test caused.
        shadowOf(activity).clearNextStartedActivities();
    }

    private static MainActivity launch(Intent intent) {
        // setup() runs create, start, postCreate, resume and visible, so the activity is fully
        // started before any call.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** What MainActivity sent to the game through the Unity stand-in, as "method: text". */
    private static List<String> sent() {
        List<String> sent = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            // Only GameManager messages count, and their prefix is cut off; for example,
            // "UnitySendMessage GameManager.GooglePaySuccess: token-paid" becomes
            // "GooglePaySuccess: token-paid".
            if (item.msg.startsWith("UnitySendMessage GameManager.")) {
                sent.add(item.msg.substring("UnitySendMessage GameManager.".length()));
            }
        }
        return sent;
    }

    private static boolean logged(String text) {
        // Substring match over every "Unity" message, used for billing outcomes that are only
        // logged and never sent to the game.
        return ShadowLog.getLogsForTag("Unity").stream().anyMatch(item -> item.msg.contains(text));
    }

    // start
    @Test
    public void startsFromTheManifestAndAsksForNotifications() {
        assertEquals("com.dorvato.okkgame", activity.GetPackagerName());
        // GetVersionInfo answers as code|name; compare the missing package's 0|0 below.
        assertEquals("1|1.0", activity.GetVersionInfo(activity.getPackageName()));
        // Launch alone must already have asked for POST_NOTIFICATIONS.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    // launch data
    @Test
    public void launchDataIsGivenOnceThenEmpty() {
        MainActivity linked = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("okkgame://open?room=42&from=share")));
        // The link's query is returned once. The second call, an activity launched without a link,
        // and a link with no query all give the empty string.
        assertEquals("room=42&from=share", linked.getLaunchData());
        assertEquals("", linked.getLaunchData());
        assertEquals("", activity.getLaunchData());
        assertEquals("", launch(new Intent(Intent.ACTION_VIEW, Uri.parse("okkgame://open"))).getLaunchData());
    }

    // clipboard
    @Test
    public void clipboardWritesOnTheMainThreadAndReadsBack() {
        assertEquals("", activity.GetTextFromClipboard());
        activity.ClipDataToClipboard("invite 7Q2X");
        // Idling the main looper runs the work queued by ClipDataToClipboard before the read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("invite 7Q2X", activity.GetTextFromClipboard());
        ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newRawUri("link", Uri.parse("https://okk.example/room/42")));
        // A clip that holds only a Uri and no text reads as the empty string, not as the Uri.
        assertEquals("", activity.GetTextFromClipboard());
    }

    // app info
    @Test
    public void metaDataAndVersionOfAMissingPackage() throws Exception {
        assertEquals("google", activity.GetMetaData("channel"));
        // An uninstalled package gives 0|0 rather than an exception.
        assertEquals("0|0", activity.GetVersionInfo("com.example.missing"));
    }

    // install channel
    @Test
    public void channelIsReadFromTheBlockAtTheApkEnd() throws Exception {
        File apk = new File(activity.getCacheDir(), "base.apk");
        byte[] text = "id=7\nchannel=huawei\n".getBytes(StandardCharsets.UTF_8);
        // The block is 32 + 4 + 20 + 16 = 72 bytes. It holds 32 zero bytes, then a little-endian
        // int length (20 for this text), then the text, then two little-endian longs, 32 and
        // 0x71777777, that end the file.
        ByteBuffer block = ByteBuffer.allocate(32 + 4 + text.length + 16).order(ByteOrder.LITTLE_ENDIAN);
        block.put(new byte[32]).putInt(text.length).put(text).putLong(32).putLong(0x71777777);
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(block.array());
        }
        // Pointing sourceDir at this file makes GetChannelInfo read it as the installed APK; the
        // expected answer is the channel= value of the text.
        activity.getApplicationInfo().sourceDir = apk.getPath();
        assertEquals("huawei", activity.GetChannelInfo());

        try (RandomAccessFile raf = new RandomAccessFile(apk, "rw")) {
            // Cutting the last 8 bytes removes the final long, and the channel then reads as
            // unknown.
            raf.setLength(raf.length() - 8);
        }
        assertEquals("unknown", activity.GetChannelInfo());
    }

    // gallery
    @Test
    public void galleryPathIsScanned() {
        // The file need not exist: the test only checks that the path was handed to the media
        // scanner.
        String path = activity.GetGalleryPath() + "/shot.png";
        activity.RefreshGallery(path);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(path));
    }

    // other apps
    @Test
    public void otherAppsInstalledAndNot() {
        PackageInfo friend = new PackageInfo();
        friend.packageName = "com.example.friend";
        shadowOf(activity.getPackageManager()).installPackage(friend);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.example.friend";
        launcher.activityInfo.name = "com.example.friend.Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.friend"), launcher);
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("friend://home")), launcher);

        assertEquals(1, activity.CheckIsInstall("com.example.friend"));
        assertTrue(activity.isAppInstalled("friend://home"));
        assertTrue(activity.OpenClientAppByPackageName("com.example.friend"));
        // Opening by package starts the registered launcher activity, whose component carries the
        // package name.
        assertEquals("com.example.friend", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());

        // Each check on the unregistered names gives the negative answer: 0, false and false.
        assertEquals(0, activity.CheckIsInstall("com.example.missing"));
        assertFalse(activity.isAppInstalled("missing://home"));
        assertFalse(activity.OpenClientAppByPackageName("com.example.missing"));
    }

    @Test
    public void otherAppsAreOpenedByLink() {
        // No handler is registered in this test, yet the VIEW intent is still recorded as started,
        // with the link as its data.
        activity.OpenAppClient("friend://home");
        assertEquals(Uri.parse("friend://home"), shadowOf(activity).getNextStartedActivity().getData());
        activity.OpenWhatsAppAndSendMsg("8613800000000", "hello");
        Intent whatsApp = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.whatsapp", whatsApp.getPackage());
        // Phone and text go into the api.whatsapp.com send link, and the intent is pinned to the
        // com.whatsapp package.
        assertEquals("https://api.whatsapp.com/send?phone=8613800000000&text=hello", whatsApp.getDataString());
    }

    // custom head picture
    /** Writes a 200x100 PNG and answers the album with it. */
    private void pick(ShadowActivity.IntentForResult album) throws Exception {
        assertEquals(Intent.ACTION_PICK, album.intent.getAction());
        File picture = new File(activity.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Delivers the file Uri as the album's answer; the tests read the saved result as soon as
        // this returns.
        shadowOf(activity).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
    }

    private String savedHead() {
        // The head picture is saved as image.jpg in the app's external Pictures directory.
        return activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/image.jpg";
    }

    @Test
    public void headPictureIsCompressedTo60() throws Exception {
        // Granting storage permission first lets TakePhoto open the album at once instead of
        // asking.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.TakePhoto(true);
        pick(shadowOf(activity).getNextStartedActivityForResult());
        byte[] jpeg = Files.readAllBytes(Paths.get(savedHead()));
        // FF D8 are the JPEG start-of-image bytes, so the saved file is JPEG even though a PNG was
        // picked.
        assertTrue(jpeg[0] == (byte) 0xFF && jpeg[1] == (byte) 0xD8);
        Bitmap saved = BitmapFactory.decodeFile(savedHead());
        // With compression on, the 200x100 picture must come out within 60x60.
        assertTrue(saved.getWidth() <= 60 && saved.getHeight() <= 60);
        // Exactly one message, carrying the saved path, reaches the game.
        assertEquals(Collections.singletonList("LoadUserCustomizeHead: " + savedHead()), sent());
    }

    @Test
    public void headPictureWithoutCompressIsSavedAsItIs() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.TakePhoto(false);
        pick(shadowOf(activity).getNextStartedActivityForResult());
        Bitmap saved = BitmapFactory.decodeFile(savedHead());
        // Without compression the saved picture keeps its 200x100 size.
        assertEquals(200, saved.getWidth());
        assertEquals(100, saved.getHeight());
        assertEquals(Collections.singletonList("LoadUserCustomizeHead: " + savedHead()), sent());
    }

    @Test
    public void headPictureBelowApi30IsCropped() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is set to 29 only around the pick, so the below-30 crop branch is taken; the
        // finally block restores it so later tests see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        try {
            activity.TakePhoto(true);
            pick(shadowOf(activity).getNextStartedActivityForResult());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // Below 30 the pick starts a crop activity, and the game hears nothing until the crop
        // result comes back.
        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertTrue(sent().isEmpty());
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent());
        // After the crop, the message carries PhotoUtil's crop file path instead of image.jpg.
        assertEquals(Collections.singletonList("LoadUserCustomizeHead: " + PhotoUtil.getCropUriFile().getPath()), sent());
    }

    @Test
    public void cancelledPickSendsNothing() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.TakePhoto(true);
        // A cancelled pick with null data must not reach the game.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(sent().isEmpty());
    }

    @Test
    public void albumOpensOnceStoragePermissionIsGranted() {
        // Without the permission, TakePhoto only requests it and starts nothing.
        assertFalse(activity.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        activity.TakePhoto(true);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());

        // Robolectric must grant the permission as well, since replaying
        // onRequestPermissionsResult alone would leave hasPermission false.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(0x64, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(activity.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        assertEquals(Intent.ACTION_PICK, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    // Google Play billing
    @Test
    public void queryBeforeConnectingFails() {
        // Before InitGooglePay the client is not ready, so the query answers SERVICE_DISCONNECTED
        // (-1), and the activity logs that code.
        assertFalse(activity.IsConnectGoogleServer());
        activity.SearchGood();
        assertTrue(logged("查询失败。错误代码：-1"));
    }

    @Test
    public void connectingRestoresOwnedPurchases() {
        // An owned purchase added before connecting is found by the purchase query that follows
        // the connection, and reaches the game as "token,sku|".
        BillingClient.addOwnedPurchase("good_1004", "token-owned");
        activity.InitGooglePay();
        assertTrue(activity.IsConnectGoogleServer());
        assertEquals(Collections.singletonList("GooglePayReplenishment: token-owned,good_1004|"), sent());
    }

    @Test
    public void paidFlowIsSentAndConsumed() {
        BillingClient.addSku("good_1003", "100 gems");
        activity.InitGooglePay();
        // payNextFlow makes only the next flow succeed with this token; without it the flow ends
        // USER_CANCELED, as in unpaidFlowSendsNothing.
        BillingClient.payNextFlow("token-paid");
        activity.SearchAndPurchaseById("good_1003");
        assertEquals(Collections.singletonList("GooglePaySuccess: token-paid"), sent());
        // The paid flow already added the purchase to the owned list, so HandlePurchase finds it
        // and logs its confirmation message.
        activity.HandlePurchase();
        assertTrue(logged("订单确认完毕!"));
    }

    @Test
    public void unpaidFlowSendsNothing() {
        BillingClient.addSku("good_1003", "100 gems");
        activity.InitGooglePay();
        activity.SearchAndPurchaseById("good_1003");
        // With no paid token the flow is cancelled: the activity logs that the user closed the
        // order and sends nothing.
        assertTrue(logged("用户关闭订单"));
        assertTrue(sent().isEmpty());
    }
}
