/*
 * Keeps an application form's filled items in two lists, text values and scan file paths, each
 * keyed by item name. Lookups search the lists in order. The getters return the first match or an
 * empty string, getItemType reports which list holds a name, and keySet merges the names from both
 * lists.
 */
package com.tellafen.crypto.enroll.server.request;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

//填写申请、办证等申请表信息
//资料填写常量和函数
public class RequestForm {
	    //字符串资料类型
	 	public static final int STRINGITEM=1;
	 	//扫描件资料类型
	 	public static final int FILEITEM=2;
	 	
	    //证件的字符串资料
	    private List<CertApplyStringItem> stringitems;
	    //证件的扫描件资料
	    private List<CertApplyFileItem> fileitems;
	    

		/**
		 * Both lists start empty, so lookups return their defaults until items are added.
		 */
		public RequestForm(){
			stringitems=new ArrayList<CertApplyStringItem>();
			fileitems=new ArrayList<CertApplyFileItem>();
		};

		//保存资料项 itemName资料项名称，itemKey资料项标识，itemValue资料项值
		public void SetStringItem(String itemName,String itemValue) {
			// Appends without replacing, so setting a name twice keeps both entries and
			// getStringItem returns the first.
			CertApplyStringItem item =new CertApplyStringItem();
			item.setItemKey(itemName);
			item.setItemValue(itemValue);
			this.stringitems.add(item);
		}
		//返回资料项的值
		public String getStringItem(String itemName){
			 String value="";
			for(int i=0;i<stringitems.size();i++){
				 CertApplyStringItem item = stringitems.get(i);
				// The stored key's equals is called, so a null itemName argument never matches and
				// the empty default is returned.
				if(item.getItemKey().equals(itemName)){
					value=item.getItemValue();
					break;
				}
			}
			return value;
		}
		//filePath填写扫描件路径
		public void SetFileItem(String itemName,String filePath) throws FileNotFoundException{
			// Stores the name and path in a new item; duplicate names accumulate as they do for
			// text items.
			CertApplyFileItem item =new CertApplyFileItem();
			item.setItemKey(itemName);
			item.setFilePath(filePath);
			this.fileitems.add(item);	
		}
		//取得扫描件 filePath填写扫面件的路径
		public String getFilePath(String itemName){
			 String value="";
			for(int i=0;i<fileitems.size();i++){
				 CertApplyFileItem item = fileitems.get(i);
				if(item.getItemKey().equals(itemName)){
					value=item.getFilePath();
					break;
				}
			}
			return value;
		}
		
		 //返回资料项的资料类型
		public int getItemType(String itemName){
			 // Returns 0 when the name is in neither list; the file list is checked second, so a
			 // name present in both reports FILEITEM.
			 int type=0;
			 for(int i=0;i<stringitems.size();i++){
				 CertApplyStringItem item = stringitems.get(i);
				if(item.getItemKey().equals(itemName)){
					type=RequestForm.STRINGITEM;
				}
			 }
			for(int i=0;i<fileitems.size();i++){
				 CertApplyFileItem item = fileitems.get(i);
				if(item.getItemKey().equals(itemName)){
					type=RequestForm.FILEITEM;
				}
			}
			return type;
		}
		
		//获取KEYSET
		public Set<String> keySet(){
			// A HashSet drops duplicate names across and within the lists and gives no order.
			Set<String> key = new HashSet<String>();
			for(int i=0;i<stringitems.size();i++){
				CertApplyStringItem item = stringitems.get(i);
				key.add(item.getItemKey());
			}
			for(int i=0;i<fileitems.size();i++){
				 CertApplyFileItem item = fileitems.get(i);
				 key.add(item.getItemKey());
			}
			return key;
		}
}
