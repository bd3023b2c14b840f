/*
 * Runs an ID-card recognition entry screen. onCreate copies the verification type and app
 * credentials from the launching Intent into static fields, starts the recognition engine and
 * wires a spinner that picks the engine type and scan mode. The button launches either the live
 * capture screen or the photo screen, both with request code 0. onActivityResult reads the
 * CardInfo and the static bitmaps those screens leave behind. For a successful photo it saves the
 * original as JPEG, cuts the personal fields out of the result text and forwards them to
 * OCRMessageActivity; onDestroy releases the engine.
 */
package com.tellafen.identity;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.tellafen.identity.ocr.OCRFORBITMAP;
import com.tellafen.identity.ocr.OCRFORPATH;
import com.tellafen.identity.util.BitmapManager;
import com.idcard.CardInfo;
import com.idcard.TRECAPIImpl;
import com.idcard.TStatus;
import com.idcard.TengineID;
import com.turui.bank.ocr.CaptureActivity;
import com.ui.card.TRCardScan;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 身份证SDK集成调用Activity
 * 1.功能 检验初始化引擎
 * 2.注册拍照事件 实现身份证识别
 */

public class TxSDKActivity extends BaseActivity {
    /**
     * Spinner labels; onItemSelected maps the chosen label to an engine type by exact string
     * equality, so a label edited here must be edited identically in that chain.
     */
    private static final String[] cardTypes ={"身份证拍照","身份证扫描","社保卡"};
    Spinner spinnerCardType;//选择识别
    ArrayAdapter adapter;
    /**
     * These three are static, so they outlive this Activity and are read by ZMSdkEndActivity; each
     * onCreate overwrites them, and getStringExtra yields null for an absent extra.
     */
    public static String verifyType="";
    public static String interface_appID="";
    public static String interface_appMacKey="";
    String  TimeKey="";
    /**
     * Holds TUNCERTAIN until the spinner reports a selection; the click handler passes whatever
     * value is here on to the recognition screen.
     */
    private TengineID       tengineID = TengineID.TUNCERTAIN;//相应引擎类型识别
    /**
     * Only the ID-card scan option sets this to true; together with TIDCARD2 it routes the button
     * to CaptureActivity instead of TRCardScan.
     */
    private Boolean         isScanMode = false;//是否扫描模式 银行卡默认扫描模式 身份证可选
    OCRFORBITMAP ocrforbitmap=new OCRFORBITMAP();
    OCRFORPATH ocrforpath=new OCRFORPATH();
    //引擎demo主API类
    private TRECAPIImpl engineDemo = new TRECAPIImpl();
    //布局文件
    private LinearLayout layout = null;

    //获取sd卡图片
    public String getImageFromSDcard(String filename){
        // Only joins the storage root and the name with "/", so "a.jpg" becomes root + "/a.jpg";
        // the file is not checked for existence.
        String SDCARD_ROOT_PATH= Environment.getExternalStorageDirectory().getPath ();
        String urlDir=SDCARD_ROOT_PATH+"/"+filename;
        return urlDir;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //按钮显示
        setContentView(TxSDKActivity.this.getIdByName(TxSDKActivity.this,"layout","start_activity"));
        // Layouts and ids are resolved by name through getIdByName rather than through generated
        // constants, so a renamed resource fails only at run time.
        layout = findViewById(getIdByName(this,"id","buju"));

        Intent intent =getIntent();
        verifyType=intent.getStringExtra("type");
        interface_appMacKey=intent.getStringExtra("interface_appMacKey");
        interface_appID=intent.getStringExtra("interface_appID");

        layout.setVisibility(View.VISIBLE);
        // 6.0需要请求相应的权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // requestPermissions is asynchronous, so engine start-up and view setup below run
            // before the user answers the dialog.
            requestPermissions(new String[]{Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1); // 定义的权限

        }


        //检查授权状态
        engineDemo.TR_GetEngineTimeKey();


        // Only TR_TIME_OUT and TR_FAIL produce a toast; any other status passes silently, and the
        // rest of the screen is set up in every case.
        TStatus tStatus = engineDemo.TR_StartUP(this,engineDemo.TR_GetEngineTimeKey());
        if (tStatus == TStatus.TR_TIME_OUT)
        {
            Toast.makeText( getBaseContext(), "引擎过期", Toast.LENGTH_SHORT).show( );
        }else if (tStatus == TStatus.TR_FAIL)
        {
            Toast.makeText( getBaseContext(), "引擎初始化失败", Toast.LENGTH_SHORT).show( );
        }
        TextView textView = findViewById(getIdByName(this, "id", "textViewResult"));
        // Shows engine version and use time; onActivityResult later overwrites this same view with
        // recognition output.
        textView.setText(engineDemo.TR_GetVersion( ) + "\n" + engineDemo.TR_GetUseTimeString());


        //设置监听事件
        Button btcard = findViewById(getIdByName(this,"id","BtIDCARD"));
        btcard.setOnClickListener(new View.OnClickListener() {//重写onClickListener
            @Override
            public void onClick(View v) {//重写onClick代码
                // Bank cards, and ID cards in scan mode, use the live capture screen; every other
                // engine type uses TRCardScan. Both use request code 0, so onActivityResult tells
                // them apart only by resultCode.
                if (tengineID == TengineID.TIDBANK ||(tengineID == TengineID.TIDCARD2 && isScanMode))
                {
                    // Settings reach the target screen through its static fields, set before it
                    // starts; onActivityResult later reads CaptureActivity.tengineID back to
                    // decide whether to show the cropped bank-card image.
                    CaptureActivity.tengineID = tengineID;
                    CaptureActivity.ShowCopyRightTxt = "";
                    Intent intent = new Intent(TxSDKActivity.this, CaptureActivity.class);
                    intent.putExtra("engine", engineDemo);

                    startActivityForResult( intent, 0);
                }
                else
                {
                    TRCardScan.SetEngineType(tengineID);
                    TRCardScan.isOpenProgress = true;
                    TRCardScan.ShowCopyRightTxt = "";
                    Intent intent = new Intent(TxSDKActivity.this, TRCardScan.class);
                    intent.putExtra("engine", engineDemo);

                    startActivityForResult(intent, 0);
                }

            }
        });

        spinnerCardType = findViewById(getIdByName(this,"id","SpinnerEngineType" ));		//下拉选择框

        // 建立Adapter并且绑定数据源
        adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,cardTypes);

        //绑定 Adapter到控件
        spinnerCardType.setAdapter(adapter);
        spinnerCardType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Example: position 1 gives the scan label, setting TIDCARD2 with isScanMode true;
                // position 2 gives the social-security label, setting TIDSSCCARD with scan mode
                // off.
                String cardType =cardTypes[position];

                parent.setVisibility(View.VISIBLE);

                // Reset before matching so that moving from the scan option to any other option
                // leaves scan mode off; only the scan branch turns it back on.
                isScanMode = false;
                if(cardType.equals("身份证拍照"))
                {
                    tengineID = TengineID.TIDCARD2;
                }
                else if(cardType.equals("身份证扫描"))
                {
                    tengineID = TengineID.TIDCARD2;
                    isScanMode = true;
                }
                else if(cardType.equals("银行卡"))
                {
                    tengineID = TengineID.TIDBANK;
                }
                else if(cardType.equals("车牌"))
                {
                    tengineID = TengineID.TIDLPR;
                }
                else if(cardType.equals("驾驶证"))
                {
                    tengineID = TengineID.TIDJSZCARD;
                }
                else if(cardType.equals("行驶证"))
                {
                    tengineID = TengineID.TIDXSZCARD;
                }
                else if(cardType.equals("营业执照"))
                {
                    tengineID = TengineID.TIDBIZLIC;
                }
                else if(cardType.equals("火车票"))
                {
                    tengineID = TengineID.TIDTICKET;
                }
                else if(cardType.equals("社保卡"))
                {
                    tengineID = TengineID.TIDSSCCARD;
                }else if(cardType.equals("护照"))
                {
                    tengineID = TengineID.TIDPASSPORT;
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }











    /**
     *@describe :onActivityResult方法是为了得到scanActivity中关闭时传回来的扫描结果,即拍照结果
     * */

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        ImageView imageView = findViewById(getIdByName(this, "id", "imageViewHead"));
        TextView textView = findViewById(getIdByName(this, "id", "textViewResult"));
        // tishi is the prompt view used to ask the user to photograph the card front again.
        TextView tishi = findViewById(getIdByName(this, "id", "tishi"));

        // With null data nothing on screen changes, so earlier output and images remain.
        if (data != null) {
            // Every success branch below dereferences this CardInfo, so they rely on the
            // recognition screens putting the "cardinfo" extra.
            CardInfo cardInfo = (CardInfo) data.getSerializableExtra("cardinfo");//取得回传取结果
            Log.i("resultCode", resultCode + "");
            //判断传回的参数为识别成功状态时执行
            if (resultCode == CaptureActivity.RESULT_SCAN_BANK_OK)//银行卡
            {
                // Only the bank-card engine shows the cropped image in this branch; ID scans
                // arrive with RESULT_SCAN_IDCAD_OK and are handled in the next branch.
                if (CaptureActivity.tengineID == TengineID.TIDBANK) {
                    Bitmap smallHeadBmp = CaptureActivity.SmallBitmap;//拿到切边图片
                    Bitmap takePhotoBmp = CaptureActivity.TakeBitmap;//拿到从摄像头获取到的原图片
                    imageView.setImageBitmap(smallHeadBmp);//将切边图片显示在界面上
                }

                String Result = cardInfo.getAllinfo();//拿到传回的取结果
                if (cardInfo.GetError() != null) {
                    // The error text is appended directly after the info text with no separator.
                    Result += "error=" + cardInfo.GetError();
                }
                textView.setText("银行卡扫描结果\n" + Result);
            } else if (resultCode == CaptureActivity.RESULT_SCAN_IDCAD_OK)//身份证扫描成功
            {
                Bitmap smallHeadBmp = CaptureActivity.SmallBitmap;
                Bitmap takePhotoBmp = CaptureActivity.TakeBitmap;
                imageView.setImageBitmap(smallHeadBmp);

                String Result = cardInfo.getAllinfo();
                if (cardInfo.GetError() != null) {
                    Result += "error=" + cardInfo.GetError();
                }
                textView.setText("身份证扫描结果\n" + Result);
            } else if (resultCode == CaptureActivity.RESULT_SCAN_CANCLE)//取消扫描
            {

                textView.setText("扫描点击返回或者引擎过期\n");
                imageView.setImageBitmap(null);
            }
            //身份证拍照
            else if (resultCode == TRCardScan.RESULT_GET_CARD_OK)//判断是否拍照成功
            {
                // Stays empty unless the JPEG write succeeds, so OCRMessageActivity receives ""
                // for takeimg whenever no file was saved.
                String takeimgurl="";
                Bitmap bmp = TRCardScan.HeadImgBitmap;//拿到头像图片
                Bitmap takephoto = TRCardScan.TakeBitmap;
                imageView.setImageBitmap(bmp);//将头像显示在界面上

                ///将拍照获取到的原图保存到identity文件夹下
                String status = Environment.getExternalStorageState();
                // Without mounted storage only a toast appears: no image is saved, no fields are
                // parsed and the result text is not updated.
                if (!status.equals(Environment.MEDIA_MOUNTED)) {//判断有没有sdcard卡
                    Toast.makeText(getBaseContext(), "请开启读写SD卡权限", Toast.LENGTH_SHORT).show();
                } else {
                    String NamePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/examplecorp/identity";//路径
                    File filePath1 = new File(NamePath);
                    if (!filePath1.exists()) {
                        filePath1.mkdirs();//创建文件夹
                    }
                    try {
                        // Fixed file name, so each successful photo overwrites the previous
                        // takeimg.jpg; it is written as JPEG at quality 100.
                        takeimgurl=NamePath + "/takeimg.jpg";
                        Log.i("dizhi", takeimgurl);
                        File mask = new File(takeimgurl);//存储在sd卡路径下的名字
                        FileOutputStream out = new FileOutputStream(mask);
                        takephoto.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        out.flush();
                        out.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any exception while opening, compressing or closing clears the path so
                        // no file location is passed on.
                        takeimgurl = "";//原图未保存，不传文件路径
                    }

                    //身份证识别结果提取
                    String Result = "拍照识别结果\n" + cardInfo.getAllinfo();//取得识别结果
                    Log.i("resultCode", Result);


                    if (cardInfo.GetError() != null) {
                        Result += "error=" + cardInfo.GetError();
                    }

                    //判断是否识别完整 ，识别完整界面显示，未识别完整重新识别
                    try {
                        Intent intent = new Intent(this, OCRMessageActivity.class);
                        //姓名
                        String name=Result.substring(Result.indexOf("姓名")+2,Result.indexOf("性别"));
                        name=name.replace(" ","");
                        name=name.substring(name.indexOf(":")+1).replaceAll("\\r\\n", "");
                        //身份证号码
                        String number=Result.substring(Result.indexOf("号码")+2,Result.indexOf("签发"));
                        number=number.replace(" ","");
                        number=number.substring(number.indexOf(":")+1).replaceAll("\\r\\n", "");
                        //住址
                        String address=Result.substring(Result.indexOf("地址")+2,Result.indexOf("号码"));
                        address=address.replace(" ","");
                        address=address.substring(address.indexOf(":")+1).replaceAll("\\r\\n", "");
                        //性别
                        String sex=Result.substring(Result.indexOf("性别")+2,Result.indexOf("民族"));
                        sex=sex.replace(" ","");
                        sex=sex.substring(sex.indexOf(":")+1).replaceAll("\\r\\n", "");
                        //民族
                        String nation=Result.substring(Result.indexOf("民族")+2,Result.indexOf("出生"));
                        nation=nation.replace(" ","");
                        nation=nation.substring(nation.indexOf(":")+1).replaceAll("\\r\\n", "");
                        //生日
                        String birth=Result.substring(Result.indexOf("出生")+2,Result.indexOf("地址"));
                        birth=birth.replace(" ","");
                        birth=birth.substring(birth.indexOf(":")+1).replaceAll("\\r\\n", "");

                        //判断是否识别完整
                        if (!name.replace(" ","").equals("") &&!number.replace(" ","").equals("")){

                            intent.putExtra("name",name);
                            intent.putExtra("num",number);
                            // The head image travels as Base64 text produced by BitmapManager, not
                            // as a Bitmap extra.
                            intent.putExtra("cardhead",BitmapManager.bitmapToBase64(bmp));
                            intent.putExtra("address",address);
                            intent.putExtra("sex",sex);
                            intent.putExtra("nation",nation);
                            intent.putExtra("birth",birth);
                            intent.putExtra("takeimg",takeimgurl);
                            startActivity(intent);
                        }else{
                            tishi.setText("请重新拍摄身份证正面");
                        }

                    } catch (Exception e) {
                        // A parse failure is only logged; the full result text is still shown
                        // below.
                        e.printStackTrace();
                    }

                    // Runs whether or not OCRMessageActivity was started, so the raw text stays
                    // visible behind it.
                    textView.setText(Result);

                }
            } else if (resultCode == TRCardScan.RESULT_GET_CARD_CANCLE)//用户点击退出
            {
                textView.setText("拍照点击返回或者引擎过期\n");
                imageView.setImageBitmap(null);
            }else{
                //其他结果，提示拍身份证正面
                Log.i("resultCode1", "请拍摄身份证正面");
                // Any result code not matched above lands here.
                tishi.setText("请拍摄身份证正面");

            }
        }
    }


    @Override
    protected void onDestroy() {//安卓的主线程销毁后
        // The engine is cleared before super.onDestroy; it was started in onCreate even when
        // start-up reported failure.
        engineDemo.TR_ClearUP();
        super.onDestroy();//把页面销毁
    }
}
