/*
 * Orders PolicyVersionInfo objects newest first by modified date, and breaks ties by version
 * number, also with the highest first. Dates are compared through the session user's locale when
 * that works, and with plain Date ordering otherwise. The static compareRevision splits dotted
 * version strings into integer arrays and compares them segment by segment.
 */
package com.prilaro.ext.solutions.common;

import com.prilaro.apps.common.i18n.I18NClient;
import com.prilaro.ext.solutions.report.StringUtil;
import com.prilaro.sdk.OpenpagesSession;
import com.prilaro.sdk.i18n.OpenpagesLocale;

import java.util.Comparator;

public class PolicyVersionComparator implements Comparator<PolicyVersionInfo>{
	private OpenpagesSession OpSession;

	/**
	 * The date result is negated so that later dates sort first. The catch falls back to
	 * Date.compareTo whenever the locale lookup or the locale-aware compare throws.
	 */
	public int compare(PolicyVersionInfo ver1, PolicyVersionInfo ver2){
		int x =0;
		try {
	        OpenpagesLocale locale = I18NClient.getCurrentUserLocale(OpSession) ;
	        x = I18NClient.compare(ver1.getModifiedDate(), ver2.getModifiedDate(),true, locale);
		} catch (Exception e) {
			x = ver1.getModifiedDate().compareTo(ver2.getModifiedDate());
		}

		if(x != 0)
			return -1 * x;
		
		// Equal dates fall through to the version numbers, where compareRevision already returns a
		// descending order.
		return compareRevision(ver1.getVersionNumber(), ver2.getVersionNumber());
	}
	
	public PolicyVersionComparator(OpenpagesSession session) {
		OpSession = session;
	}
	
	/**
	 * Compares rev1 and rev2 with the higher version first. For "1.3" and "1.2", the second
	 * segments give ret 1, which is negated to -1, so "1.3" sorts first. An empty array, which
	 * "..." produces, sorts before any non-empty one.
	 */
	public static int compareRevision(String rev1, String rev2){
		int [] iv1 = stringToInt(rev1);
		int [] iv2 = stringToInt(rev2);
		
		if(iv1.length != iv2.length) {
			System.out.println("\nThe length of 2 string not same!");
			if(iv1.length == 0 && iv2.length > 0) {
				return -1;
			} else if(iv2.length == 0 && iv1.length>0) {
				return 1;
			}
		}
		
		// The longer array is walked, and the sign is flipped back when the arrays were not
		// swapped. When one array is a prefix of the other, the longer one sorts first: "1.0"
		// sorts before "1".
		boolean useFirst = (iv1.length >= iv2.length);
		int [] arr1 = (useFirst) ? iv1: iv2;
		int [] arr2 = (useFirst) ? iv2: iv1;

		int ret = 0;
		for(int i=0; i<arr1.length; i++) {
			if(arr2.length <= i) {
				ret = 1;
				break;
			}  
			if(arr1[i] != arr2[i]){
				if(arr1[i] < arr2[i]) {
					ret = -1;
				} else {
					ret = 1;
				}
				break;
			}
		}
		return useFirst ? -1 * ret: ret;
	}
	
	/**
	 * Returns {0} for a value that StringUtil.isGood rejects. Any segment that is not an integer
	 * becomes -1, so "1.x" is read as [1, -1].
	 */
	private static int[] stringToInt(String rev) {
		if(!StringUtil.isGood(rev)) {
			return new int[] {0};
		}
		
		String [] s = rev.split("\\.");
		int [] a =  new int[s.length];
		for(int j=0; j<s.length; j++){
			 try{ 
				  a[j]=Integer.parseInt(s[j]);
			 } catch(NumberFormatException nfe) {  
				 a[j] = -1;
			 } 
		}
		return a;
	}
}
