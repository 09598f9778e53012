/*
 * Fluent builder for diffuser searches. Each with method takes varargs filters and, like limit, or
 * and and, returns a DiffuserQuery so calls can chain. A chain ends with listResults or
 * uniqueResult.
 */
package com.alrevel.management.querying;

import com.alrevel.management.types.Diffuser;
import com.alrevel.management.types.Model;
import com.alrevel.management.types.Shape;
import com.alrevel.management.types.Type;

import java.util.List;

public interface  DiffuserQuery {
	DiffuserQuery withTypes       (Type... type);
	DiffuserQuery withNames       (String... names);
	DiffuserQuery withModels      (Model... model);
	DiffuserQuery withShapes      (Shape... shape);
	DiffuserQuery withDimensions   (Diffuser.Dimensions... dimensions);
	DiffuserQuery withNeckDimensions(Diffuser.NeckDimensions... dimensions);
	DiffuserQuery limit           (Long limit);
	
	DiffuserQuery or   ();
	DiffuserQuery and  ();
	
	List<Diffuser>  listResults   ();
	Diffuser        uniqueResult  ();
}
