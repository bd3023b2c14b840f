/*
 * Stores and reads ID-card holders with fingerprint data in the SQLite table UserInfo, in a
 * database at a fixed external-storage path. Each method builds its own helper and writable
 * database, replacing the database field. Rows are matched by exact name. DB_Get_User reads
 * columns by position, which relies on UserDbHelper creating UserInfo with fpdata first and name
 * last. Savephoto stands apart: it writes a camera bitmap as a JPEG under /sdcard/ZAZDB/img.
 */
package com.galdalor;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import android_serialport_api.sample.IDCard;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public final class UserDao {
    private String dbPath = "/mnt/sdcard/ZAZDB/LDDATA.db";
    private SQLiteDatabase database;
    private Context context;
    private String userName;

    public UserDao(Context context) {
        this.context = context;
    }

    /**
     * Returns 0 on success and 1 when insert returns -1. Nothing stops two rows with the same
     * name; DB_Get_User then reads only the first.
     */
    public final int DB_Add_user(String fpdata, String finger,
                                 String userlifeend, String userlifebegin, String grantdept,
                                 String idcardno, String address, String birthday, String nation,
                                 String sex, String name) {
        UserDbHelper udbHelper = new UserDbHelper(context, dbPath, null, 1);
        database = udbHelper.getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put("fpdata", fpdata);
        cv.put("finger", finger);
        cv.put("userlifeend", userlifeend);
        cv.put("userlifebegin", userlifebegin);
        cv.put("grantdept", grantdept);
        cv.put("idcardno", idcardno);
        cv.put("address", address);
        cv.put("birthday", birthday);
        cv.put("nation", nation);
        cv.put("sex", sex);
        cv.put("name", name);

        int result;
        // The empty nullColumnHack only matters for an empty cv, and all eleven columns are always
        // put here.
        if (database.insert("UserInfo", "", cv) == -1) {
            Log.e("sssss", "insert error");
            result = 1;
        } else {
            Log.e("sssss", "insert ok");
            result = 0;
        }
        return result;
    }

    /**
     * Returns false for a null or empty name without opening the database. Otherwise it returns
     * true when at least one row matches.
     */
    public final boolean DB_Find_User(String name) {
        boolean result = false;
        if (name == null || name.isEmpty())
            return false;
        UserDbHelper udbHelper = new UserDbHelper(context, dbPath, null, 1);
        database = udbHelper.getWritableDatabase();
        Log.e("sss", "---1");
        Cursor c = database.rawQuery("SELECT * FROM UserInfo WHERE name  = ?", new String[]{name});
        Log.e("sss", "---2");
        result = ((c.getCount() == 0) ? false : true);
        return result;
    }

    /**
     * Deletes every row with a matching name and returns true whatever the count, including when
     * none matched.
     */
    public final boolean DB_Dll_User(String name) {
        UserDbHelper udbHelper = new UserDbHelper(context, dbPath, null, 1);
        database = udbHelper.getWritableDatabase();

        String tables = "UserInfo";
        String whereClause = "name = ?";
        String[] whereArgs = new String[]{name};
        database.delete(tables, whereClause, whereArgs);
        return true;
    }

    /**
     * Empties UserInfo but keeps the table.
     */
    public final boolean DB_DLLALL_User() {
        String tables = "UserInfo";
        UserDbHelper udbHelper = new UserDbHelper(context, dbPath, null, 1);
        database = udbHelper.getWritableDatabase();
        database.delete(tables, null, null);
        return true;
    }

    /**
     * Looks the card up by idCard.name and overwrites its fields from the first matching row.
     * fpdata is stored as hex text and decoded back to bytes.
     */
    public final void DB_Get_User(IDCard idCard) {
        UserDbHelper udbHelper = new UserDbHelper(context, dbPath, null, 1);
        database = udbHelper.getWritableDatabase();

        Cursor c = database.rawQuery("SELECT * FROM UserInfo WHERE name  = ?",
                new String[]{idCard.name});
        // No such user: the card is left as it was.
        if (!c.moveToFirst())
            return;
        idCard.fpdata = hexToBytes(c.getString(0));

        Log.e("c.getString(1)", c.getString(1));
        // fpflag is true only when the finger column equals "有"; any other text gives false.
        if (c.getString(1).equals("有")) {
            idCard.fpflag = true;
        } else {
            idCard.fpflag = false;
        }

        idCard.userlifeend = c.getString(2);
        idCard.userlifebegin = c.getString(3);
        idCard.grantdept = c.getString(4);
        idCard.idcardno = c.getString(5);
        idCard.address = c.getString(6);
        idCard.birthday = c.getString(7);
        idCard.nation = c.getString(8);
        idCard.sex = c.getString(9);
        idCard.name = c.getString(10);

    }

    // Decodes an upper-case hex string into bytes.
    private static byte[] hexToBytes(String src) {
        // Each pair of characters becomes one byte. A character above 64 counts as a letter and
        // loses 55 ('A' gives 10); others lose 48 ('0' gives 0). For example, "3F" gives 3, then
        // (3<<4)+70-55 = 63. An odd trailing character is dropped, since the length is halved with
        // truncation.
        byte[] ret = new byte[src.length() / 2];
        byte[] tmp = src.getBytes();
        for (int i = 0; i < src.length() / 2; i++) {
            byte b0 = tmp[i * 2] > 64 ? (byte) (tmp[i * 2] - 55) : (byte) (tmp[i * 2] - 48);
            if (tmp[i * 2 + 1] > 64) {
                b0 = (byte) ((b0 << 4) + tmp[i * 2 + 1] - 55);
            } else {
                b0 = (byte) ((b0 << 4) + tmp[i * 2 + 1] - 48);
            }
            ret[i] = b0;
        }

        return ret;
    }

    /**
     * Returns without writing when external storage is not mounted. Otherwise it takes the camera
     * bitmap from the intent's "data" extra and hands it back in bmap[0]. It then writes it as a
     * quality-100 JPEG to /sdcard/ZAZDB/img/photoName, replacing any file of that name.
     */
    public static void Savephoto(String photoName, Intent data, Bitmap[] bmap) {
        String sdStatus = Environment.getExternalStorageState();
        if (!sdStatus.equals(Environment.MEDIA_MOUNTED)) {
            Log.v("TestFile",
                    "SD card is not avaiable/writeable right now.");
            return;
        }
        // 取得摄像头采集到的photo取得其外面的图片
        bmap[0] = (Bitmap) data.getExtras().get("data");
        // 产生一个空文件夹来存放获取到的图片fn
        File dirFile = new File("/sdcard/ZAZDB/img/");
        // Creates any missing parent folders; if this fails, the FileOutputStream below throws
        // FileNotFoundException, which is caught.
        dirFile.mkdirs();
        Date date = new Date();
        String fileName = "/sdcard/ZAZDB/img/" + photoName;
        FileOutputStream out = null;
        try {
            // 写入读取到的图片，到本地
            out = new FileOutputStream(fileName);
            // compress writes the whole image to the stream; the finally block then flushes and
            // closes it.
            bmap[0].compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (FileNotFoundException e) {

        } finally {
            try {
                if (out != null) {
                    out.flush();
                    // 关闭对象
                    out.close();
                }
            } catch (IOException e) {
            }

        }
    }

}
