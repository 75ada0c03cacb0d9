/*
 * Decides whether the current tenant counts as new for a feature. The tenant must have been
 * created on or after a given date, and the product version recorded at creation must be higher
 * than a required version. Version strings are turned into lists of integers by getVersionArray
 * and ordered by compareVersion. A cached per-tenant boolean property, when present,
 * short-circuits the lookup.
 */
package kd.bos.newfeature;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.login.utils.DateUtils;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.tenant.TenantInfo;
import kd.bos.util.StringUtils;

import org.junit.Assert;

/**
 * 用于判断是否是指定版本以后的新租户
 *
 */

public class TenantService {
	
	/**
	 * Return codes of compareVersion: LE means the first list is lower, GE means higher, EQ means
	 * equal.
	 */
	public final static int LE=-1;//小于
	public final static int GE=1;//大于
	public final static int EQ=0;//等于
	/**
	 * 判断当前租户是否在指定日期（含）之后创建，且创建时的星空版本号高于指定版本号。
	 * 
	 * 版本号全部按照数字来比较
	 * 
	 * @param versionDateString 日期
	 * @param versionNumber 版本号
	 * @return
	 */
	public static boolean isNewTenantByFeatureOFCosmic(String versionDateString,String versionNumber) {
		return isNewTenantByFeature(versionDateString,versionNumber,"cosmic_bos");
	}
	
	/**
	 * 判断当前租户是否在指定日期（含）之后创建，且指定产品创建时的版本号高于指定版本号。
	 * 
	 * 版本号全部按照数字来比较
	 * @param versionDateString 日期
	 * @param versionNumber 版本号
	 * @param productNumber  产品编码
	 * @return
	 */
	public static boolean isNewTenantByFeature(String versionDateString,String versionNumber,String productNumber) {
		boolean isNewTenant=false;

		Date versionDate=null;
		if(StringUtils.isNotEmpty(versionDateString)) {
			versionDate =DateUtils.parseDate(versionDateString);
		}
		// Fails closed when the date is missing, cannot be parsed, or no version is given.
		if(versionDate==null|| StringUtils.isEmpty(versionNumber))return false;
		//为了性能，获取缓存的属性值ExtSp
		Boolean isok = SystemPropertyUtils.getBooleanExt(RequestContext.get().getTenantId(), versionNumber + versionDateString, null);
		if (isok != null) {// 如果有缓存，则直接返回
			return isok;
		}
		TenantInfo tenantInfo=AccountUtils.getTenantByid(RequestContext.get().getTenantId());
		if(tenantInfo==null||tenantInfo.getCreateTime()==null)return false;
		boolean dateOk=false;
		// The comparison is inclusive, so a tenant created exactly at the version date passes.
		if(tenantInfo.getCreateTime()>=versionDate.getTime()) {
			dateOk=true;
		}
		String currentVersion="";
		if(tenantInfo.getCreateVersion()!=null) {
			currentVersion=(String)tenantInfo.getCreateVersion().get(productNumber);
		}
		if(!dateOk||StringUtils.isEmpty(currentVersion)) {
			return false;
		}
		List<Integer> newFAarry=	getVersionArray(versionNumber);
		List<Integer> cosmicArray=getVersionArray(currentVersion);
		
		if(cosmicArray!=null&& cosmicArray.size()>0) {
			// A result below zero means the required version is lower than the creation version.
			// For example, [5,3] against [5,3,1] gives LE, so the tenant counts as new, while
			// equal versions do not.
			if(compareVersion(newFAarry,cosmicArray)<0) {
				isNewTenant= true;
			}
		}
		
		
		
		return isNewTenant;
	}
	
	/**
	 * 按照版本号进行比较
	 * @param firstList
	 * @param secondList
	 * @return 1 firstList> secondList, -1 firstList< secondList,0 相等
	 */
	public static int  compareVersion(List<Integer> firstList,List<Integer> secondList) {
		 // A null list makes the method report LE.
		 int result=EQ;
		 if(firstList==null|| secondList==null) {
			 return LE;
		 }

		// Compares only the common prefix and stops at the first differing element. For example,
		// [5,4] against [5,3,9] gives GE at index 1.
		int length = firstList.size() > secondList.size() ? secondList.size() : firstList.size();
		for (int i = 0; i < length; i++) {
			if (firstList.get(i) > secondList.get(i)) {
				result = GE;
				break;
			}
			if (!firstList.get(i).equals(secondList.get(i))) {
				result = LE;
				break;
			}else {
				result=EQ;
			}

		}	
		
		// When the common prefix is equal, the longer list ranks higher. For example, [5,3,1]
		// against [5,3] gives GE.
		if(EQ==result&&firstList.size()!=secondList.size()) {
			if(firstList.size()>secondList.size()) {
				result=GE;
			}else {
				result=LE;
			}
		}

		 return result;
	}
	/**
	 * 获取版本号列表，按照数字进行分组
	 * 5.3.23.1.2,1  -> [5,3,23,1,2,1]
	 * @param versionNumber
	 * @return
	 */
	public static List<Integer> getVersionArray(String versionNumber) {
		// Runs of digits become numbers, and any other character ends the current run. For
		// example, "5.3.23" gives 5, then 3, then the trailing run 23, added after the loop.
		List<Integer> list=new ArrayList<>();
		if(StringUtils.isNotEmpty(versionNumber)) {
			StringBuilder temp=null ;
			for(int i=0;i<versionNumber.length();i++) {
				if(temp==null) {
					temp=new StringBuilder();
				}
				String currentS=versionNumber.substring(i, i+1);
				if(StringUtils.isNumericString(currentS)) {
					temp.append(currentS);
				}else {
					if(StringUtils.isNumericString(temp.toString())) {
						 list.add(Integer.parseInt(temp.toString()));
						 temp=null;
					}else {
						temp=null;
					}
				}
			}
			if(temp!=null&&StringUtils.isNumericString(temp.toString())) {
				list.add(Integer.parseInt(temp.toString()));
			}
		}
		return list;
	}
	
	/**
	 * Compares a string with itself, so the printed result is EQ (0). It also asserts that six
	 * numbers were parsed.
	 */
	public static void main(String[] args) {
		List list = getVersionArray("5.3.23.1.2,1");
		List list2 = getVersionArray("5.3.23.1.2,1");
		System.out.println(compareVersion(list, list2));
		
		Assert.assertTrue(list!=null&&list.size()==6);
	}

}
