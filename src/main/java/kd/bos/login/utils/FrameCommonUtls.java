/*
 * Looks up the tenant's main-page facade. The tenant property main_page_facade_class names a bean,
 * which BeanUtils resolves and casts. An empty or absent property yields null, so callers must
 * handle null.
 */
package kd.bos.login.utils;

import kd.bos.login.IMainPageFacadeService;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.util.BeanUtils;
import kd.bos.util.StringUtils;

public class FrameCommonUtls {

    public static IMainPageFacadeService getFacadeService(String tenantId){
        String facadeString;
        IMainPageFacadeService facadeService = null;
        facadeString = SystemPropertyUtils.getProptyByTenant("main_page_facade_class",tenantId);
        if (StringUtils.isNotEmpty(facadeString))
            facadeService = (IMainPageFacadeService)BeanUtils.getBean(facadeString);
        return facadeService;
    }

}
