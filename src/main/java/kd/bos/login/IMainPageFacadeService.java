package kd.bos.login;

/** 主页门面服务，由配置 [租户ID_]main_page_facade_class 指定实现类 */
public interface IMainPageFacadeService {
}
