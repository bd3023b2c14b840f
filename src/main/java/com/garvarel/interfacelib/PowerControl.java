/*
 * Switches board power lines by writing a decimal "1" or "0" to fixed nodes under /sys/zhwpower,
 * one node each for card, finger, UART and hub reset. Each on/off instance method passes 1 or 0 to
 * a static setter, and ZAZ_api calls those setters directly as well. No state is kept: every call
 * opens the node, writes, and closes it. The setters return 1 or 0, but the hub reset setter
 * treats a missing node differently from the other three.
 */
package com.garvarel.interfacelib;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

final class PowerControl implements PowerInterface {
	
	@Override
	public final String getModelName() {
		return null;
	}	
	@Override
	public final int card_power_on() {
		return setCardPower(1);
	}
	
	@Override
	public final int card_power_off() {
		return setCardPower(0);
	}
	
	 public static int setCardPower(int i)
	  {
	    // j stays 1 when the node is absent or the write succeeds, and becomes 0 only on
	    // IOException, so 1 does not prove the node was written.
	    int j=1;
	    try
	    {
	      j = 1;
	      String cardpowerPath = "/sys/zhwpower/zhw_power_card";
	      File powerFile = new File(cardpowerPath);
	      if (powerFile.exists()){
	        // The value is written as text, e.g. i = 1 becomes the single character "1".
	        BufferedWriter bufWriter = new BufferedWriter(new FileWriter(powerFile));
	        bufWriter.write(Integer.toString(i));
	        bufWriter.close();
	      }
	    }
	    catch (IOException e)
	    {
	      j = 0;
	    }
	    return j;
	  }
	 
	@Override
	public final int finger_power_on(){
		return setFingerPower(1);
	}
	
	@Override
	public final int finger_power_off(){
		return setFingerPower(0);
	}
	
	 public static int setFingerPower(int i)
	  {
	    int j=1;
	    java.io.File powerf;
	    String fppower = "/sys/zhwpower/zhw_power_finger";
	    try {
	      powerf = new java.io.File(fppower);
	      // A missing node is only logged and the method still returns 1; both branches log the
	      // same text.
	      if (powerf.exists() == false) {
	        Log.e("fppower","fppower  1");
	      }else {
	        java.io.BufferedWriter bufWriter = new java.io.BufferedWriter(new java.io.FileWriter(powerf));
	        bufWriter.write(Integer.toString(i));
	        bufWriter.close();
	        Log.e("fppower","fppower  1");
	      }
	    }catch (IOException e) {
	    	Log.e("fppower","fppower  异常  ");
	        j=0;
	    }
	    return  j;
	    
	  }
	 
	 
	 
	public final int usart_power_on(){
		return setUsartPower(1);
	}
	
	public final int usart_power_off(){
		return setUsartPower(0);
	}
	
	 public static int setUsartPower(int i)
	  {
	    int j=1;
	    java.io.File uartFile;
	    String uartPath = "/sys/zhwpower/zhw_uart_contl";
	    try {
	      uartFile = new java.io.File(uartPath);
	      if (uartFile.exists() == false) {
	        Log.e("usart_power","usart_power  1");
	      }else {
	        java.io.BufferedWriter bufWriter = new java.io.BufferedWriter(new java.io.FileWriter(uartFile));
	        bufWriter.write(Integer.toString(i));
	        bufWriter.close();
	        // Logs the value written, e.g. "usart_power  0" after usart_power_off.
	        Log.e("usart_power","usart_power  "+i);
	      }
	    }catch (IOException e) {
	    	Log.e("usart_power","usart_power  异常  ");
	        j=0;
	    }
	    return  j;
	    
	  }
	 
	@Override
	public final int hubrest_on(){
		return setHubRest(1);
	}
	
	@Override
	public final int hubrest_off(){
		return setHubRest(0);
	}
	
	public static int setHubRest(int i){
		// Starts at 0 and becomes 1 only after a successful write, so a missing node returns 0,
		// unlike the other setters.
		int j=0;
	    try {
	      String hubRestPath = "/sys/zhwpower/zhw_hubrest";
	      File powerFile = new File(hubRestPath);
	      if (powerFile.exists()){
	        BufferedWriter bufWriter = new BufferedWriter(new FileWriter(powerFile));
	        bufWriter.write(Integer.toString(i));
	        bufWriter.close();
	        Log.e("hubrest","hubrest  "+i);
	        j=1;
	      }
	    }
	    catch (IOException e)
	    {
	      j = 0;
	    }
	    return j;
	    
	}
}
