package com.garvarel.interfacelib;

import android.graphics.Bitmap;

import android_serialport_api.SerialPort;
import android_serialport_api.sample.IDCard;

/**
 * Mirrors IDCardReader method for method. Here the port is private, created in the constructor,
 * and every method is final.
 */
final class IDCardReaderStub {
	private SerialPort serialPort;
    public IDCardReaderStub(){
    	serialPort=new SerialPort();
    }
    public final String getModelName(){
    	return null;
    };

    /**
     * Initialize the device
     *
     * @return true: initialize success
     */
    public final boolean initDevice(){
    	  // As in IDCardReader, the port gets a null context.
    	  return serialPort.InitIDCardDevice(null);
    };

    /**
     * Check if device ready
     *
     * @return true: device ready
     */
    public final boolean isReady(){
    	// Always true without querying the port.
    	return true;
    };

    /**
     * Read IDCard info
     *
     * @return IDCard info
     */
    public final IDCard ReadCard(){
    	return serialPort.ReadCard();
    };

    /**
     * Get IDCard's Yinan base info
     *
     * @return Yinan base info
     */
    public final String getIDbaseyinan(){
    	// Always null; the port is not consulted.
    	return null;
    };

    /**
     * Get photo
     *
     * @return IDCard photo bitmap
     */
    public final Bitmap getPhotoBmp(){
    	return serialPort.getPhotoBmp();
    };
    /**
     * Delegates to checkModuleStatus, while SelectCard below delegates to checkCardReady.
     */
    public final boolean FindIDCard(){	
    	return serialPort.checkModuleStatus();
    };
    public final boolean SelectCard(){
    	return serialPort.checkCardReady();
    };
    public final IDCard readCard(){
    	return serialPort.readIdCardData();
    };
    public final String Softmodulenumber(){
    	return serialPort.Softmodulenumber();
    };
    public final boolean lowreadmode(){
    	return serialPort.lowreadmode();
    }
    /**
     * Get IDCard base info
     *
     * @return base info result
     */
    public  final int getIDbaseshenzhen(byte[] cardno){
    	return serialPort.getIDbaseshenzhen(cardno);
    };
    public final String Read_SFZ_PHYIDNumber(){
    	return serialPort.Read_SFZ_PHYIDNumber();
    };
    public final String Read_ICSFZ_PHYIDNumber(){
    	return serialPort.Read_ICSFZ_PHYIDNumber();
    };
}
