package com.galrator.springsupport;

import com.brirador.fileserver.GalraTor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanNameAware;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class GalraTorBean 
	implements InitializingBean, DisposableBean, BeanNameAware, ApplicationContextAware
{
	private Log log = LogFactory.getLog( GalraTorBean.class );
	
	private String ip;
	private int port;
	private String repository;
	
	private GalraTor fileServer;
	
	@Override
	public void afterPropertiesSet() throws Exception
	{
		log.info( "============= Indigo File Server Start =============");
		log.info( "$Id: GalraTorBean.java,v 1.1 2011/04/19 11:12:57 devuser Exp $");
		fileServer = new GalraTor( ip, port, repository );
		fileServer.start();
	}

	@Override
	public void destroy() throws Exception
	{
		fileServer.stop();
	}
	
	@Override
	public void setBeanName( String name )
	{
	}
	
	@Override
	public void setApplicationContext( ApplicationContext applicationContext ) throws BeansException
	{
	}
	
	
	public String getIp()
	{
		return ip;
	}
	
	public void setIp( String ip )
	{
		this.ip = ip;
	}
	
	public int getPort()
	{
		return port;
	}
	
	public void setPort( int port )
	{
		this.port = port;
	}
	
	public String getRepository()
	{
		return repository;
	}
	
	public void setRepository( String repository )
	{
		this.repository = repository;
	}
}
