/*
 * Reads session settings from JVM system properties, preferring a tenant-scoped name over the
 * global one. The typed getters all go through getProptyByTenant and fall back to the caller's
 * default when the value is missing, empty or not accepted.
 */
package kd.bos.session;

import kd.bos.util.StringUtils;

/**
 * <li>从系统变量中获取Session动态配置
 * 
 */
public class SystemPropertyUtils {
		
		public static Integer getInteger(String tenantId,String key, Integer defaultValue) {
			 Integer returnValue = defaultValue;
			 String keyValue = getProptyByTenant(key,tenantId);
			 
			 // A value that fails isNumericString keeps the default instead of reaching parseInt.
			 if(StringUtils.isNotEmpty(keyValue) && StringUtils.isNumericString(keyValue))
				 returnValue = Integer.parseInt(keyValue);
			 return returnValue;
		}
		
		@Deprecated
		public static Boolean getBoolean(String tenantId,String key) {
			return getBoolean(tenantId,key,Boolean.FALSE);
		}
		
		@Deprecated
		public static Boolean getBoolean(String tenantId,String key, Boolean defaultValue) {
			 Boolean returnValue = defaultValue;
			 String keyValue = getProptyByTenant(key,tenantId);
			 
			 // Only true (trimmed, any case) changes the result, so with a default of TRUE a value
			 // of false still yields TRUE.
			 if(StringUtils.isNotEmpty(keyValue) && "true".equalsIgnoreCase(keyValue.trim()))
				 returnValue = Boolean.TRUE;
			 return returnValue;
		}
		
		public static Boolean getBooleanExt(String tenantId,String key) {
			return getBooleanExt(tenantId,key,Boolean.FALSE);
		}
		
		public static Boolean getBooleanExt(String tenantId,String key, Boolean defaultValue) {
			 Boolean returnValue = defaultValue;
			 String keyValue = getProptyByTenant(key,tenantId);
			 
			 // Unlike getBoolean, both true and false override the default; any other text keeps
			 // it.
			 if(StringUtils.isNotEmpty(keyValue))
				 if("true".equalsIgnoreCase(keyValue.trim()))
					 returnValue = Boolean.TRUE;
				 else if("false".equalsIgnoreCase(keyValue.trim()))
					 returnValue = Boolean.FALSE;
			 return returnValue;
		}
		
        /**
         * 根据租户ID和配置名获取对应的租户范围外部可控配置
         * @param key 配置名
         * @param tenantId 租户ID
         * @return 参数
         */
        public static String getProptyByTenant(String key,String tenantId){
            //先取租户级配置，没有则取全局配置
            String pValue = System.getProperty(tenantId+ "_" + key );
            // The tenant-level name is tenantId, an underscore, then key, e.g. t1_session_timeout;
            // an empty tenant-level value also falls back to the global key.
            if (StringUtils.isEmpty(pValue)) {
                pValue = System.getProperty(key );
            }

            return pValue;
        }
}
