/*
 * Reads a channel name from a custom trailer appended to the installed APK, returning "unknown" on
 * any mismatch or error. getChannel takes the APK path from the application info, and
 * getChannelFromApk checks a marker in the last 8 bytes. It then follows an offset stored in the 8
 * bytes before that marker and parses a length-prefixed block of newline-separated key=value text.
 */
package com.dorvato.okkgame;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class ChannelUtil {
    private static final String TAG = "ChannelUtil";
    private static final String CHANNEL_KEY = "channel";
    /**
     * Compared against a little-endian long, so the final 8 bytes must hold this value with their
     * upper four bytes zero.
     */
    private static final int BLOCK_ID = 0x71777777;

    public static String getChannel(Context context) {
        try {
            String apkPath = context.getApplicationInfo().sourceDir;
            return getChannelFromApk(new File(apkPath));
        } catch (Exception e) {
            Log.e(TAG, "获取渠道信息失败", e);
            return "unknown";
        }
    }

    private static String getChannelFromApk(File apkFile) {
        try (RandomAccessFile raf = new RandomAccessFile(apkFile, "r")) {
            long fileLength = raf.length();
            
            // 检查APK大小是否足够
            if (fileLength < 20) {
                // Fewer than 20 bytes cannot hold the 16-byte trailer plus the 4-byte length
                // prefix.
                return "unknown";
            }

            // 读取文件尾部信息
            raf.seek(fileLength - 8);
            byte[] magic = new byte[8];
            raf.readFully(magic);
            ByteBuffer buffer = ByteBuffer.wrap(magic);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            long blockId = buffer.getLong();
            
            // 检查是否包含我们的数据块
            if (blockId != BLOCK_ID) {
                return "unknown";
            }

            // 读取数据块
            raf.seek(fileLength - 16);
            byte[] sizeBytes = new byte[8];
            raf.readFully(sizeBytes);
            buffer = ByteBuffer.wrap(sizeBytes);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            // Absolute file position of the block's 4-byte little-endian length, with the text
            // following directly after it.
            long blockOffset = buffer.getLong();
            
            raf.seek(blockOffset);
            byte[] data = new byte[4];
            raf.readFully(data);
            buffer = ByteBuffer.wrap(data);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            int length = buffer.getInt();
            
            // A negative or oversized length throws here or in readFully, and the catch then
            // yields "unknown".
            byte[] content = new byte[length];
            raf.readFully(content);
            
            // 解析渠道信息
            String contentStr = new String(content, StandardCharsets.UTF_8);
            String[] pairs = contentStr.split("\n");
            
            for (String pair : pairs) {
                // The first line starting with "channel=" wins, so "channel= abc \r" yields "abc"
                // after trim.
                if (pair.startsWith(CHANNEL_KEY + "=")) {
                    String channel = pair.substring(CHANNEL_KEY.length() + 1).trim();
                    Log.d(TAG, "读取到渠道: " + channel);
                    return channel;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "读取渠道信息失败", e);
        }
        return "unknown";
    }
}
