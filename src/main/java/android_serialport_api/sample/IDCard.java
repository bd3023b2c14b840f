/*
 * Holds the fields read from a second-generation ID card and turns a nation code into its name.
 * getNationName returns fixed text for 97 and 98, looks up the 56 entries of NATIONS for codes 1
 * to 56, and otherwise returns the code unchanged.
 */
package android_serialport_api.sample;

/**
 * 二代身份证信息
 */
public class IDCard {
	public String name;
	public String sex;
	public String nation;
	public String birthday;
	public String address;
	public String idcardno;
	public String grantdept;
	public String userlifebegin;
	public String userlifeend;
	public String fp;           // 有指纹时为"有"
	public byte[] wlt;          // 照片数据(1024字节)
	public byte[] fpdata;       // 指纹数据
	public boolean fpflag;
	public int decodeResult;    // 照片解码成功为1

	// GB 3304 民族代码 01-56
	private static final String[] NATIONS = { "汉", "蒙古", "回", "藏", "维吾尔", "苗", "彝", "壮", "布依", "朝鲜",
			"满", "侗", "瑶", "白", "土家", "哈尼", "哈萨克", "傣", "黎", "傈僳", "佤", "畲", "高山", "拉祜", "水", "东乡",
			"纳西", "景颇", "柯尔克孜", "土", "达斡尔", "仫佬", "羌", "布朗", "撒拉", "毛南", "仡佬", "锡伯", "阿昌", "普米",
			"塔吉克", "怒", "乌孜别克", "俄罗斯", "鄂温克", "德昂", "保安", "裕固", "京", "塔塔尔", "独龙", "鄂伦春", "赫哲",
			"门巴", "珞巴", "基诺" };

	/**
	 * 民族代码转民族名称，未知代码原样返回
	 */
	public String getNationName(String code) {
		if ("97".equals(code))
			return "其他";
		if ("98".equals(code))
			return "外国血统中国籍人士";
		try {
			// Codes are one-based, so "01" gives NATIONS[0]. "00", "57", non-numeric text and null
			// all end at the final return.
			int n = Integer.parseInt(code);
			if (n >= 1 && n <= NATIONS.length)
				return NATIONS[n - 1];
		} catch (NumberFormatException e) {
		}
		return code;
	}
}
