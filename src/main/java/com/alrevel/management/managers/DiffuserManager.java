package com.alrevel.management.managers;

import android.graphics.Bitmap;

import com.alrevel.management.querying.DiffuserQuery;
import com.alrevel.management.types.Diffuser;
import com.alrevel.management.utils.DiffuserLoader;
import com.alrevel.management.utils.VelletiaFileUtils;

import java.util.List;

/**
 * Abstract store of diffusers. Only imageFor has a body. It reads an image from external storage,
 * using the image name held by the diffuser's model.
 */
public abstract class DiffuserManager {
	/**
	 * Creates a new query for diffusers.
	 * @return  A diffuser query builder.
	 */
	public abstract DiffuserQuery   createQuery             ();
	
	/**
	 * Returns a list of all diffusers.
	 * @return  A list of all diffusers.
	 */
	public abstract List<Diffuser>  list                    ();
	
	/**
	 * Returns a diffuser by ID.
	 * @param id    The ID of the diffuser to retrieve.
	 * @return  The diffuser with the given ID.
	 */
	public abstract Diffuser        get                     (int id);
	
	/**
	 * Checks the diffuser file.
	 */
	public abstract void            checkDiffuserFile       ();
	
	/**
	 * Adds a new diffuser to the diffuser collection.
	 * @param newDiffuser  The diffuser to add to the collection.
	 * @return  The added diffuser.
	 */
	public abstract Diffuser        add                     (Diffuser newDiffuser);
	
	/**
	 * Loads all diffusers with the given name.
	 * @param name  The name of the diffuser.
	 * @return  The list of diffusers.
	 */
	public abstract List<Diffuser>  findByName              (String name);
	
	/**
	 * Removes the diffuser specified.
	 * @param d  The diffuser to remove.
	 * @return  Whether the diffuser was removed.
	 */
	public abstract boolean         remove                  (Diffuser d);
	
	/**
	 * Loads an image associated with a diffuser from device storage.
	 * @param diffuser  The diffuser to get an image for.
	 * @return  The loaded bitmap.
	 */
	public        Bitmap            imageFor                (Diffuser diffuser) {
		// A null diffuser throws NullPointerException here. The file name comes from the
		// diffuser's model, so diffusers that share one model also share one image.
		return DiffuserLoader.loadBitmapFromFile(VelletiaFileUtils.EXTERNAL_DIFFUSER_IMAGES, diffuser.getImageName());
	}
}
