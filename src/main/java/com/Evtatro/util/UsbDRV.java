/*
 * Finds the first attached USB device whose vendor and product ids match one of 26 fixed pairs,
 * then gives byte-level access to it through endpoint addresses. The constructor picks the device.
 * UsbDrv_SelectInterface opens a connection, claims one interface and fills an endpoint map keyed
 * by endpoint address. The transfer and packet-size methods look endpoints up in that map and
 * return 0 while no connection is open. UsbDrv_Close releases the interface and clears the map,
 * and the device stays chosen so that a later selection can open it again.
 */
package com.Evtatro.util;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.util.Log;
import android.util.SparseArray;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;

public class UsbDRV
{
	private UsbManager mUsbManager ;
	private UsbInterface mUsbInterface;
	private final int IdInterface = 0;
	private UsbDeviceConnection mUsbconnect;
	private UsbEndpoint mUsbEndpoint;
	private UsbDevice mUsbdevice; 
	private Context m_context; 
	private String TAG = "UsbDRV PadTV";
	/**
	 * Endpoints of the claimed interface, keyed by endpoint address; empty before
	 * UsbDrv_SelectInterface and after UsbDrv_Close.
	 */
	private SparseArray<UsbEndpoint> mEndpointlist;
	/**
	 * Set on the first match so the outer device loop stops as well as the inner table loop.
	 */
	private boolean mbUsbFound;
	
	/**
	 * Parallel tables: vendorId[i] and productId[i] together form one accepted pair, and a device
	 * must match both at the same index.
	 */
	int[] productId = new int[26];
	int[] vendorId = new int[26];
	
	public UsbDRV(Context c)
	{
		mUsbInterface = null;
		mUsbconnect = null;
		mUsbdevice = null;
		mbUsbFound = false;
		m_context = c;
		
		mUsbManager = (UsbManager) m_context.getSystemService(Context.USB_SERVICE);
		
		// supported vendor/product id pairs
		vendorId[0]=0x048D; productId[0]=0x9006; 
		vendorId[1]=0x048D; productId[1]=0x9135; 
		vendorId[2]=0x187F; productId[2]=0x0600; 
		vendorId[3]=0x187F; productId[3]=0x0600; 
		vendorId[4]=0x1F4D; productId[4]=0xA270; 
		vendorId[5]=0x0572; productId[5]=0xC688; 
		vendorId[6]=0x0572; productId[6]=0xC689; 
		vendorId[7]=0x048D; productId[7]=0x9175; 
		vendorId[8]=0x1F4D; productId[8]=0xA115; 
		vendorId[9]=0x1F4D; productId[9]=0xA681; 
		vendorId[10]=0x0572; productId[10]=0xD811; 
		vendorId[11]=0x0572; productId[11]=0xD812; 
		vendorId[12]=0x1F4D; productId[12]=0xB115; 
		vendorId[13]=0x048D; productId[13]=0x0275; 
		vendorId[14]=0x0572; productId[14]=0xC68A; 
		vendorId[15]=0x0572; productId[15]=0xC69A; 
		vendorId[16]=0x1F4D; productId[16]=0x3518; 
		vendorId[25]=0x0572; productId[25]=0xA305;
		vendorId[17]=0x1F4D; productId[17]=0xA692; 
		vendorId[18]=0x1F4D; productId[18]=0xD692; 
		vendorId[19]=0x048D; productId[19]=0xD275; 
		vendorId[20]=0x0572; productId[20]=0xD96A; 
		vendorId[21]=0x1F4D; productId[21]=0xE691; 
		vendorId[22]=0x1F4D; productId[22]=0xE692; 
		vendorId[23]=0x0572; productId[23]=0x2880; 
		vendorId[24]=0x048D; productId[24]=0x9306; 
		
		// HashMap values come in no defined order, so if several listed devices are attached,
		// which one gets picked is not fixed.
		HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
		Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
		while(deviceIterator.hasNext())
		{    
			UsbDevice device = deviceIterator.next();
			for(int i=0;i<vendorId.length;i++)
			{
				if(device.getVendorId() == vendorId[i] && device.getProductId() == productId[i]) 
				{    
					mUsbdevice = device;
					mbUsbFound = true;
					break;
				}
			}
			
			if(true == mbUsbFound)
				break;
		}
		
		
		mEndpointlist =  new SparseArray<UsbEndpoint>();
	}
	
	
	/**
	 * With aDir 1 it reads up to aLenth bytes and puts only the ret bytes received into aData at
	 * its position; for example, a 512-byte read that returns 64 adds 64 bytes. Any other aDir
	 * takes aLenth bytes from aData, moving its position, and sends them. It returns bytes moved,
	 * a negative bulkTransfer failure code, or 0 when there is no connection or the address is not
	 * in the map.
	 */
	public int UsbDrv_BulkTransfer(int aEp, ByteBuffer aData, int aLenth, int aTimeout, int aDir)
	{
		byte[] lData;
		int ret=0;

		UsbEndpoint usbep;

		if(mUsbconnect == null) return 0;
		
		usbep = mEndpointlist.get(aEp);
		if(usbep != null)
		{	
			if(aDir==1)
			{
				lData = new byte[aLenth];
				ret = mUsbconnect.bulkTransfer(usbep, lData, aLenth, aTimeout);
				if (ret > 0)
					aData.put(lData, 0 ,ret);
			}
			else
			{
				lData = new byte[aLenth];
				// ByteBuffer.get throws BufferUnderflowException if fewer than aLenth bytes remain
				// in aData.
				aData.get(lData, 0 ,aLenth);

				ret = mUsbconnect.bulkTransfer(usbep, lData, aLenth, aTimeout);
			}
		}
		return ret;
	}
	
		
	/**
	 * Does nothing and returns 0 if nothing is open. mUsbInterface is kept, so UsbDrv_GetEpCount
	 * still reports the last interface's count.
	 */
	public int UsbDrv_Close()
	{
		if(mUsbconnect == null) return 0;
		
		mEndpointlist.clear();
		
		mUsbconnect.releaseInterface(mUsbInterface);
		mUsbconnect.close();
		mUsbconnect = null;
		
		return 0;
	}
	
			
	/**
	 * Counts endpoints of the most recently selected interface, or returns 0 before any selection.
	 */
	public int UsbDrv_GetEpCount()
	{
		
		if(mUsbInterface != null)
		{
			return mUsbInterface.getEndpointCount();
		}
		
		return 0;
	}

	
	public int UsbDrv_GetInterfaceCount()
	{
		if(mUsbdevice != null)
			return mUsbdevice.getInterfaceCount();

		return 0;
	}

	
	public int UsbDrv_GetProductId()
	{
		if(mUsbdevice != null) {
			int ProductId = mUsbdevice.getProductId();
		    Log.d(TAG,"#### usb UsbDrv_GetProductId:"+ Integer.toHexString(ProductId));
		    return ProductId;
		}
		
		return 0;
	}

	
	public int UsbDrv_GetVendorId()
	{
		if(mUsbdevice != null) {
		    int VendorId = mUsbdevice.getVendorId();
		    Log.d(TAG,"#### usb UsbDrv_GetVendorId:"+ Integer.toHexString(VendorId));
		    return VendorId;
		}
		
		return 0;
	}

	
	public int UsbDrv_Init(){
		Log.d(TAG,"##UsbDrv_Init##");
		return 0;
	}
	
		
	/**
	 * Queues one request of the endpoint's max packet size and blocks in requestWait until a
	 * request on the connection completes. If that request is this one, it copies min(received,
	 * aLength) bytes into aData. For example, with a max packet of 512, 200 bytes received and
	 * aLength 100, it copies 100 and drops the rest. It returns 0 if another request completes
	 * first.
	 */
	public int UsbDrv_QueueRead(int aEp, ByteBuffer aData, int aLength)
	{
		if(mUsbconnect == null) return 0;
		
		UsbRequest response=null;
		int lLength = 0;
		ByteBuffer lBuffer = null;

		UsbEndpoint usbep = mEndpointlist.get(aEp);
		lLength = usbep.getMaxPacketSize();
		
		lBuffer = ByteBuffer.allocate(lLength);
		
		response = new UsbRequest();
		response.setClientData(this);
		response.initialize(mUsbconnect, usbep);
		
		response.queue(lBuffer, lLength);
		if (mUsbconnect.requestWait() == response)
		{
		    // Received data: what arrived, up to the length asked for
			lLength = Math.min(lBuffer.position(), aLength);
			aData.put(lBuffer.array(), 0, lLength);
    		// clean up
    		response.close();
    		return lLength;
    	}
		
		// clean up
		response.close();

		return 0;
	}
	
	
	/**
	 * The argument is used as an interface index. Each call opens a new connection and
	 * force-claims the interface. It returns the connection's file descriptor, or 0 when no device
	 * matched.
	 */
	public int UsbDrv_SelectInterface(int aEpIndex)
	{
		if(mUsbdevice == null) return 0;
		
		mEndpointlist.clear();
		Log.d(TAG,"##UsbDrv_SelectInterface:"+aEpIndex);
		mUsbconnect= mUsbManager.openDevice(mUsbdevice);
		mUsbInterface = mUsbdevice.getInterface(aEpIndex);
		mUsbconnect.claimInterface(mUsbInterface, true);
		int EndCount=mUsbInterface.getEndpointCount();
		UsbEndpoint usbep = null;

		for(int i=0; i < EndCount; i++)
		{
			usbep = mUsbInterface.getEndpoint(i);
			// An address carries the direction bit, so IN endpoint 1 (0x81) and OUT endpoint 1
			// (0x01) get separate keys.
			mEndpointlist.append(usbep.getAddress(), usbep);
		}
		
		int ret =  mUsbconnect.getFileDescriptor();
		
		Log.d(TAG,">>>>>>>>>>>>>>>>>>>>>>>>>>:claimInterface <<");

		return ret;
	}
	
	
	public UsbDevice UsbDrv_getDevice()	
	{
	    return mUsbdevice;
	}
	
	
	/**
	 * Returns 0 with no connection, and 512 when the connection is open but the address is
	 * unknown.
	 */
	public int UsbDrv_getMaxPacketSize(int aEp)	
	{
		if(mUsbconnect == null) return 0;
		
		UsbEndpoint usbep;

		usbep = mEndpointlist.get(aEp);
		if(usbep != null)
		{
			return usbep.getMaxPacketSize();
		}

		return 512;
	}
	
	
}
