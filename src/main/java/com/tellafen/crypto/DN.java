/*
 * Parses a comma-separated distinguished-name string into a map from upper-cased attribute names
 * to their values, kept in the order they appear. Attributes can be read by name or by an integer
 * id, which the static idMap turns into the attribute key. toStringSameWithSignCtrl walks ids 0 to
 * 15 through idMap and the dnNamesSignCtrl prefix table to rebuild a DN string. Instances are
 * filled once by the constructor and only read afterwards.
 */
package com.tellafen.crypto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DN
{
	public static final int ID_COMMON_NAME 	=	0;
	public static final int ID_COUNTRY			= 	1;
	public static final int ID_ORG				=	2;
	public static final int ID_ORG_UNIT		=	3;
	public static final int ID_STATE			= 	4;
	public static final int ID_LOCALITY		= 	5;
	public static final int ID_EMAIL			=	6;
	public static final int ID_GIVEN_NAME		=	7;
	public static final int ID_ALIAS			=	8;
	public static final int ID_TITLE			=	9;
	public static final int ID_SURNAME			=	10;
	
	public static final String COMMON_NAME 	= "CN";
	public static final String COUNTRY		= "C";
	public static final String ORG			= "O";
	public static final String ORG_UNIT		= "OU";
	public static final String STATE		= "ST";
	public static final String LOCALITY		= "L";
	public static final String EMAIL		= "E";
	public static final String GIVEN_NAME	= "GIVENNAME";
	public static final String ALIAS		= "2.5.4.1";
	public static final String TITLE		= "T";
	public static final String SURNAME		= "SURNAME";
	
	public static final String PHONE		= "2.5.4.20";
	
	public static final String DS_GLJG		= "1.2.156.112586.1.1";
	public static final String DS_JSJDM		= "1.2.156.112586.1.2";
	public static final String DS_JSJDM2	= "1.2.156.112586.1.3";
	
	public static  final int  ID_PHONE		= 	15;
	public static final int ID_DS_GLJG		= 16;
	public static final int ID_DS_JSJDM	= 17;
	public static final int ID_DS_JSJDM2	= 18;
	
	/**
	 * Output prefixes indexed by id: position i is the prefix written for id i. Some prefixes
	 * differ from the parsed keys, so ST is written as "S=", GIVENNAME as "G=" and SURNAME as
	 * "SN=". The array has 16 entries, so ids 16 to 18 are never written; the empty entries at 11
	 * to 14 have no idMap id and are skipped.
	 */
	private static final String[] dnNamesSignCtrl = {
		"CN=",
		"C=",
		"O=",
		"OU=",
		"S=",
		"L=",
		"E=",
		"G=",
		"ALIAS=",
		"T=",
		"SN=",
		
		//这里缺少11,12.。。。。。等
		"", "", "", "",
		"PHONE=",	// 15
	};
	/**
	 * Maps the ID_ constants to the upper-case keys stored in dns; ids 11 to 14 have no entry, so
	 * lookups by them act as absent.
	 */
	private static final Map<Integer, String> idMap = new HashMap<Integer, String>();
	
	static{
		idMap.put(ID_COMMON_NAME, COMMON_NAME);
		idMap.put(ID_COUNTRY, COUNTRY);
		idMap.put(ID_ORG, ORG);
		idMap.put(ID_ORG_UNIT, ORG_UNIT);
		idMap.put(ID_STATE, STATE);
		idMap.put(ID_LOCALITY, LOCALITY);
		idMap.put(ID_EMAIL, EMAIL);
		idMap.put(ID_GIVEN_NAME, GIVEN_NAME);
		idMap.put(ID_ALIAS, ALIAS);
		idMap.put(ID_TITLE, TITLE);
		idMap.put(ID_SURNAME, SURNAME);
		idMap.put(ID_PHONE, PHONE);
		idMap.put(ID_DS_GLJG, DS_GLJG);
		idMap.put(ID_DS_JSJDM, DS_JSJDM);
		idMap.put(ID_DS_JSJDM2, DS_JSJDM2);
	}
	
	/**
	 * Keys are upper-cased attribute names; each list holds that attribute's values in input
	 * order.
	 */
	private Map<String, List<String>> dns = new HashMap<String, List<String>>();
	
	public DN(String dn)
	{
		// Every comma starts a new node, so a value that itself contains a comma is cut at it.
		String[] nodes = dn.split(",");
		for (String s : nodes){
			// Only nodes with exactly one '=' are kept; String.split drops trailing empty parts,
			// so "CN=" gives one part and is skipped, and "A=b=c" gives three.
			String[] pair = s.trim().split("=");
			if (pair.length == 2){
				// Upper-casing merges "cn" and "CN" into one key, so lookups by name must use the
				// upper-case form.
				pair[0] = pair[0].trim().toUpperCase();
				pair[1] = pair[1].trim();
				if (pair[0] == "" || pair[1] == "") continue;
				
				String name = pair[0];
				String value = pair[1];
				// A repeated attribute appends to its list, e.g. "OU=a,OU=b" stores OU -> [a, b],
				// and index 1 then returns "b".
				if (dns.containsKey(name)){
					List<String> v = dns.get(name);
					if (v == null){
						List<String> v1 = new ArrayList<String>();
						v1.add(value);
						dns.put(name, v1);
					}else{
						dns.get(name).add(value);
					}
				}else{
					List<String> v = new ArrayList<String>();
					v.add(value);
					dns.put(name, v);
				}
			}
		}
	}
	
	/**
	 * Returns "" rather than null when the name is absent or the index is outside 0..size-1, so
	 * callers can test with equals("").
	 */
	public String getItem(String name, int index){
		String s = "";
		if (dns.containsKey(name)){
			List<String> v = dns.get(name);
			if (v == null) s = "";
			else if (index>=0 && index<v.size())
				s = v.get(index);
			else
				s = "";
		}else{
			s = "";
		}
		return s;
	}
	
	/**
	 * Unknown ids, including 11 to 14, give "".
	 */
	public String getItem(int id, int index){
		if (idMap.containsKey(id)){
			return this.getItem(idMap.get(id), index);
		}else{
			return "";	
		}
	}
	
	/**
	 * Returns the map's own list, so changes made to it by a caller change this DN; null when the
	 * name is absent.
	 */
	public List<String> getItem(String name){
		if (dns.containsKey(name)){
			return dns.get(name);
		}else{
			return null;
		}
	}
	
	public List<String> getItem(int id){
		if (idMap.containsKey(id)){
			return this.getItem(idMap.get(id));
		}else{
			return null;
		}
	}
	
	/**
	 * An absent name counts as 0 values.
	 */
	public int getItemCount(String name){
		int i = 0;
		if (dns.containsKey(name)){
			List<String> v = dns.get(name);
			if (v != null) i = v.size();
		}
		return i;
	}
	
	/**
	 * Ids without an idMap entry count as 0.
	 */
	public int getItemCount(int id){
		if (idMap.containsKey(id)){
			return this.getItemCount(idMap.get(id));
		}else{
			return 0;
		}
	}
	
	/**
	 * The key set is a view backed by the HashMap, so its iteration order is not the input order.
	 */
	public Set<String> itemSet(){
		return dns.keySet();
	}

	// 生成与证书签名要求相符的DN
	public String toStringSameWithSignCtrl(){
		// Uses only the first value of each attribute. Example: "cn=x, o=y, st=z" is stored as CN,
		// O, ST and written as "CN=x,O=y,S=z".
		String dn = "";
		for (int i=0; i<dnNamesSignCtrl.length; i++){
			// For ids 11 to 14, getItem finds no idMap entry and returns "", so those empty
			// prefixes are never written.
			String item = this.getItem(i, 0);
			if (!(item.equals(""))){
				// A comma goes only between items, so the result has no leading or trailing
				// separator.
				if (dn.length() != 0)
					dn = dn + ",";
				dn = dn + dnNamesSignCtrl[i] + item;
			}
		}
		return dn;
	}	
}
