/*
 * Adapts the file server to the Spring bean lifecycle. The container injects ip, port and
 * repository through the setters. afterPropertiesSet then builds and starts a GalraTor from them,
 * and destroy stops it when the context shuts down. The bean-name and application-context
 * callbacks are accepted but ignored.
 */
package com.galrator.springsupport;

import com.brirador.fileserver.GalraTor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanNameAware;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * spring bean definition 파일에서 다음과 같이 정의한다.
 * <bean id="galraTor" class="com.galrator.springsupport.GalraTorBean">
 * 		<property name="ip" value="192.168.2.3" />
 *		<property name="port" value="8800" /> 
 *		<property name="repository" value="file_repository" /> 파일이 저장되는 경로
 * </bean>
 */
public class GalraTorBean implements InitializingBean, DisposableBean, BeanNameAware, ApplicationContextAware {

	private Logger log = LoggerFactory.getLogger(GalraTorBean.class);

	private String ip;

	/**
	 * Stays 0 if the port property is not set.
	 */
	private int port;

	private String repository;

	/**
	 * Assigned only in afterPropertiesSet, so destroy depends on startup having run and succeeded.
	 */
	private GalraTor fileServer;

	@Override
	public void afterPropertiesSet() throws Exception {
		log.info("============= Indigo File Server Start =============");
		log.info("$Id: GalraTorBean.java,v 1.3 2011/04/07 08:19:39 devuser Exp $");

		// The properties are read once, here. Setter calls made after startup do not change the
		// running server.
		fileServer = new GalraTor(ip, port, repository);
		fileServer.start();
	}

	public void destroy() throws Exception {
		this.fileServer.stop();
	}

	/**
	 * Empty body: the bean name is not stored.
	 */
	@Override
	public void setBeanName(String name) {
	}

	/**
	 * Empty body: the context is not kept.
	 */
	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getRepository() {
		return repository;
	}

	/**
	 * Directory where received files are stored. It is passed to GalraTor unchanged.
	 */
	public void setRepository(String repository) {
		this.repository = repository;
	}
}
