/*
 * Bundles the settings a run needs: connection details through DatabaseConfig, type and name
 * converters, a map of inverse relations, hand-configured derived mappings and per-table
 * configurations.
 */
package com.callavel.d2o;

import com.callavel.d2o.config.TableConfigure;
import com.callavel.d2o.mapping.DerivateMapping;

import java.util.Collection;
import java.util.Map;

/**
 * 配置类
 */
public interface Config {
	DatabaseConfig getDatabaseConfig();
	/**
	 * 数据类型转换
	 * @return
	 */
	TypeConverter getTypeConverter();
	/**
	 * 名称转换
	 * @return
	 */
	NameConverter getNameConverter();
	/**
	 * 概念间逆向关系
	 * @return
	 */
	Map<String,String> getInverse();
	/**
	 * 手工配置的推导概念
	 * @return
	 */
	Collection<DerivateMapping> getDerivates();
	Collection<TableConfigure> getConfigures();
}
