/*
 * Declares storage for untyped feature objects: single or batch insert-or-update, several kinds of
 * delete, full or paged listing, counting, and lookup by id or extra condition.
 */
package com.rennorio.THFace.common.persistence;

import java.util.List;

/**
 *  存储对象
 *  
 */
public interface FeatureStore {

	public int insertOrUpdate(Object feature);

	public int insertOrUpdate(List features);

	public int delete(Object condition);

	public int delete(List ids);

	public int deleteAll();
	
	public int deleteByExtraEqual(Object condition);

	// 查询所有的对象
	public List listAll();

	// 根据当前页码和每页的数量进行分页查询
	public List listByPage(int pageNo, int pageSize);

	public long count();
	
	public Object getFeatureById(Object condition);
	
	/**
	 * Takes its condition as a String, unlike the Object conditions the other lookups take.
	 */
	public List getFeaturesByExtraCondition(String condition);
}
