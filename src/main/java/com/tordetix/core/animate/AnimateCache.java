/*
 * Caches decoded images, animations, body sets and equipment sets by name and tracks which owners
 * hold each one. An asynchronous request goes through requestAnimate: a ready cached entry is
 * answered at once, and otherwise the requester waits in requestingResources, where the first
 * waiter makes the resource manager load the file. The recv methods store what arrives, bind GL
 * textures, and let resourceReady move waiters into the owner lists; an animation can itself wait
 * there for its images. Answers are only queued until processAnimateReadyQueue delivers them.
 * releaseAnimate drops owners and evicts or defers unowned entries, clearPendingReleaseAnimate
 * flushes the deferred ones, keepResources pins entries, and loadAnimate decodes synchronously.
 */
package com.tordetix.core.animate;

import com.tordetix.android.opengl.GLTextureManager;
import com.tordetix.core.entry.GameMain;
import com.tordetix.core.image.EquipmentSet;
import com.tordetix.core.image.ImageSet;
import com.tordetix.core.image.PipAnimateSet;
import com.tordetix.core.resource.ResourceManager;
import com.tordetix.core.world.GameConfig;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class AnimateCache {

	// 缓存所有已经请求且必经返回的资源，以便其他请求使用，存储的是ImageSet或者PipAnimateSet
	private static Hashtable resourceCache = new Hashtable();
	
	// 正被请求的资源列表，资源可能被实际的请求者或者共享请求者请求
	private static Hashtable requestingResources = new Hashtable();

	// 存储资源的所有者列表，与缓冲内资源对应
	private static Hashtable resourceOwner = new Hashtable();
	
	// 存储正准备通知给拥有者反馈资源加载情况的消息
	private static Vector readyMessageQueue = new Vector();

	// 存储准备删除的资源所有者
	private static Hashtable pendingReleaseResource = new Hashtable();
	
	/**
	 * Pinned names: a release removes their owners, but the entries stay cached with their
	 * textures.
	 */
	private static Hashtable keepResources = new Hashtable();
	
	/**
	 * Evicts each deferred name through a forced releaseAnimate with a null owner, then empties
	 * the set. A name re-requested through addResourceOwner since it was deferred has already left
	 * the set, so the loop skips it.
	 */
	public static void clearPendingReleaseAnimate(){
		synchronized (pendingReleaseResource) {
			Enumeration ps = pendingReleaseResource.keys();
			String name;
			while(ps.hasMoreElements()){
				name = (String)ps.nextElement();
				releaseAnimate(null, name, true);
			}
			pendingReleaseResource.clear();
		}
	}
	
	/**
	 * Texture names follow the object type. An ImageSet is bound in the misc group under its own
	 * name, each source image of a body PipAnimateSet in the role group as name_i.pip, and each
	 * image of an EquipmentSet hook unit as name_i_j.pip. Example: a body named hero with two
	 * images binds hero_0.pip and hero_1.pip. Non-body animations bind nothing.
	 */
	private static void registerTexture(String name, Object obj){
    	if(obj instanceof ImageSet){
    		ImageSet iSet = (ImageSet)obj;
    		iSet.bindTexture("misc", name);
    	}
    	else if(obj instanceof PipAnimateSet){
    		PipAnimateSet pas = (PipAnimateSet)obj;
    		if(pas.isBody){
    			String[] pipNames = pas.getAllImageName();
    			for(int i=0; i<pipNames.length; i++)
    				pas.getSourceImage(i).bindTexture("role", name+"_"+i+".pip");
    		}
    	}
    	else if(obj instanceof EquipmentSet){
    		EquipmentSet eqs = (EquipmentSet)obj;
    		if(eqs.hookUnits != null){
    			for(int i=0; i<eqs.hookUnits.length; i++){
    				String[] pipNames = eqs.hookUnits[i].equipAniSet.getAllImageName();
    				for(int j=0; j<pipNames.length; j++){
    					eqs.hookUnits[i].equipAniSet.getSourceImage(j).bindTexture("role", name+"_"+i+"_"+j+".pip");
    				}
    			}
    		}
    	}
    }
    
    /**
     * Builds exactly the names that registerTexture used, so the two methods must change together.
     */
    private static void unregisterTexture(String name, Object obj){
    	if(obj instanceof ImageSet)
    		GLTextureManager.unregisterDynamicImage("misc", name);
    	else if(obj instanceof PipAnimateSet){
    		PipAnimateSet pas = (PipAnimateSet)obj;
    		if(pas.isBody){
    			String[] pipNames = pas.getAllImageName();
    			for(int i=0; i<pipNames.length; i++)
    				GLTextureManager.unregisterDynamicImage("role", name+"_"+i+".pip");
    		}
    	}
    	else if(obj instanceof EquipmentSet){
    		EquipmentSet eqs = (EquipmentSet)obj;
    		if(eqs.hookUnits != null){
    			for(int i=0; i<eqs.hookUnits.length; i++){
    				String[] pipNames = eqs.hookUnits[i].equipAniSet.getAllImageName();
    				for(int j=0; j<pipNames.length; j++){
    					GLTextureManager.unregisterDynamicImage("role", name+"_"+i+"_"+j+".pip");
    				}
    			}
    		}
    	}
    }

	/**
	 * In GL mode it unregisters textures for every cached entry, then swaps in empty tables. This
	 * also drops waiters, undelivered ready messages, deferred releases and pins.
	 */
	public static void clear() {
		if(GameMain.openglMode){
			Enumeration names = resourceCache.keys();
			while(names.hasMoreElements()){
				String name = (String) names.nextElement();
				Object obj = resourceCache.get(name);
				unregisterTexture(name, obj);
			}
		}
		resourceCache = new Hashtable();
		requestingResources = new Hashtable();
		resourceOwner = new Hashtable();
		readyMessageQueue = new Vector();
		pendingReleaseResource = new Hashtable();
		keepResources = new Hashtable();
	}

	/**
	 * Copies and empties the queue under its lock, then calls each owner's animateReady outside
	 * the lock, so answers queued during those callbacks wait for the next call.
	 */
	public static void processAnimateReadyQueue() {
		Object[][] messages;
		synchronized (readyMessageQueue) {
			messages = new Object[readyMessageQueue.size()][];
			readyMessageQueue.copyInto(messages);
			readyMessageQueue.removeAllElements();
		}
		for (int i = 0; i < messages.length; i++) {
			IAnimateOwner owner = (IAnimateOwner) messages[i][0];
			String animateName = (String) messages[i][1];
			owner.animateReady(animateName, messages[i][2]);
		}
	}

	/**
	 * 添加资源的拥有者,资源的拥有者必须首先在正在请求的资源列表里面
	 * 
	 * @param owner
	 * @param resourceName
	 */
	private static void addResourceOwner(Object owner, String resourceName) {
		// The resource is cached here, so a list dropped at its last release is made anew.
		Vector owners = (Vector) resourceOwner.get(resourceName);
		if (owners == null) {
			owners = new Vector();
			resourceOwner.put(resourceName, owners);
		}
		owners.addElement(owner);
		// A resource that has an owner again must not be evicted by a later
		// clearPendingReleaseAnimate.
		pendingReleaseResource.remove(resourceName);
	}

	private static void postResourceReadyMessage(IAnimateOwner owner,
			String animateName, Object animate) {
		// Each entry holds the owner, the name and the resource; nothing reaches the owner until
		// processAnimateReadyQueue runs.
		readyMessageQueue.addElement(new Object[] { owner, animateName, animate });
	}
	
	/**
	 * Waiters are either IAnimateOwner requesters or PipAnimateSets waiting for one of their
	 * images. Only the first waiter for a name triggers requestResource, so several requests for
	 * one file share a single load.
	 */
	private static void addToWaitingQueue(Object animate, String animateName) {
		Vector vec = (Vector) requestingResources.get(animateName);
		if (vec == null) {
			vec = new Vector();
			requestingResources.put(animateName, vec);
			vec.addElement(animate);
			GameMain.resourceManager.requestResource(animateName);
		} else {
			// 加入正在加载的资源中的需要的资源的列表中
			vec.addElement(animate);
		}
	}

	/**
	 * A cached PipAnimateSet that still lacks images counts as not ready. The requester then joins
	 * the waiting list for that name, and a new load is requested only if nobody is waiting for it
	 * yet.
	 */
	public static void requestAnimate(IAnimateOwner owner, String animateName) {
		Object cached = resourceCache.get(animateName);
		// 资源已经加载到，直接返回
		if (cached != null
				&& (!(cached instanceof PipAnimateSet) || ((PipAnimateSet) cached)
						.ready())) {
			addResourceOwner(owner, animateName);
			postResourceReadyMessage(owner, animateName, cached);
		}
		// 可以共享，将请求者加入到共享列表
		// 资源在等待下载，即时资源已经到达，也只是共享请求的结果目前不能确定
		else {
			addToWaitingQueue(owner, animateName);
		}
	}

	/**
	 * Returns the live owner list, or null when the name has no owners.
	 */
	public static Vector getResourceOwner(String animateName) {
		return (Vector) resourceOwner.get(animateName);
	}

	/**
	 * Does nothing unless someone waits for the name. The waiters are appended to any existing
	 * owners, and a ready message then goes to every IAnimateOwner in the merged list, including
	 * owners that held the name before. A PipAnimateSet in the list receives the image; once it
	 * has all its images, it is announced the same way under its fileName, which notifies whoever
	 * waits for that animation.
	 */
	private static void resourceReady(String animateName, Object animate) {
		Vector requestOwners = (Vector) requestingResources.get(animateName);
		if (requestOwners != null) {
			requestingResources.remove(animateName);
			Vector owners = (Vector) resourceOwner.get(animateName);
			if (owners == null){
				owners = new Vector();
				resourceOwner.put(animateName, owners);
			}
			int i;
			for(i=0; i<requestOwners.size(); i++)
				owners.addElement(requestOwners.elementAt(i));
			
			for (i = 0; i < owners.size(); i++) {
				Object owner = owners.elementAt(i);
				if (owner instanceof IAnimateOwner) {
					postResourceReadyMessage((IAnimateOwner)owner, animateName, animate);
				} else {
					PipAnimateSet pas = (PipAnimateSet) owner;
					ImageSet img = (ImageSet) animate;
					pas.setImage(animateName, img);
					if (pas.ready())
						resourceReady(pas.fileName, pas);
				}
			}
		}
	}
		
	/**
	 * Each recv method caches the object before calling resourceReady, so later requests find it
	 * in the cache.
	 */
	public static void recvImage(String imageName, ImageSet image) {
		resourceCache.put(imageName, image);
		if(GameMain.openglMode)
			registerTexture(imageName, image);
		resourceReady(imageName, image);
	}
	
	public static void recvBody(String bodyName, PipAnimateSet bodyAs){
		resourceCache.put(bodyName, bodyAs);
		if(GameMain.openglMode)
			registerTexture(bodyName, bodyAs);
		resourceReady(bodyName, bodyAs);
	}

	public static void recvEquip(String equName, EquipmentSet equSet){
		resourceCache.put(equName, equSet);
		if(GameMain.openglMode)
			registerTexture(equName, equSet);
		resourceReady(equName, equSet);
	}
	
	//资源管理器接收到资源时，调用的函数 
	public static void recvAnimate(String animateName, byte[] ctnData) {
		// The animation is cached at once, before its images arrive, and requestAnimate treats it
		// as not ready until they do.
		PipAnimateSet animate = new PipAnimateSet(ctnData);
		animate.fileName = animateName;
		
		resourceCache.put(animateName, animate);
		if(GameMain.openglMode)
			registerTexture(animateName, animate);
		
		// For each image the data names as missing: if the image is not cached yet, this animation
		// is queued as its waiter, which may start a load. If it is cached, it is taken at once
		// and the animation is recorded as its owner, so releasing the animation later lets go of
		// that image.
		String[] missingImage = animate.getMissingImage();
		
		for(int i=0; i<missingImage.length; i++){
			Object image = resourceCache.get(missingImage[i]);
			if(image == null){
				// 加入正在加载的资源的列表中
				addToWaitingQueue(animate, missingImage[i]);
			}
			// 加入已加载完成的资源列表中
			else{
				addResourceOwner(animate, missingImage[i]);
				animate.setImage(missingImage[i], (ImageSet)image);
			}
		}
	
		// If all images were already cached, the animation is announced now; otherwise
		// resourceReady for its last image announces it.
		if(animate.ready())
			resourceReady(animateName, animate);
	}
	
	//获取资源的拥有者个数
	public static int getOwnerCount(String animateName){
		Vector v;
		// Reads under the lock of the current owner table and returns 0 for an unknown name.
		synchronized (resourceOwner) {
			v = (Vector)resourceOwner.get(animateName);
			return v != null ? v.size() : 0;
		}
	}

	// 释放图片资源，图片被PipAnimate使用，所以不用外部调用此函数
	private static void releaseImageOfAnimate(PipAnimateSet res) {
		// For each image of the animation, removes every reference to this animation from that
		// image's owners. When none remain, it drops the owner entry and, unless the image is
		// pinned, evicts it. Image names and source images share index i, so getSourceImage(i) is
		// the object whose texture is unregistered.
		String[] imageNames = res.getAllImageName();
		for (int i=0; i<imageNames.length; i++) {
			Vector animates = (Vector) resourceOwner.get(imageNames[i]);
			if (animates != null) {
				for (int j = 0; j < animates.size(); j++) {
					if (animates.elementAt(j) == res) {
						animates.removeElementAt(j);
						j--;
					}
				}
			}
			if (animates == null || animates.size() == 0) {
				resourceOwner.remove(imageNames[i]);
				
				if (keepResources.get(imageNames[i]) == null) {
					resourceCache.remove(imageNames[i]);
					if(GameMain.openglMode)
						unregisterTexture(imageNames[i], res.getSourceImage(i));
				}
			}
		}
	}
	
	/**
	 * Drops all owners at once without checking who they are and evicts the entry unless it is
	 * pinned; a non-body animation also lets go of its images. The deferred set is left untouched.
	 */
	public static void releaseResource(String animateName){
		Object res = resourceCache.get(animateName);
		if (res != null) {
			resourceOwner.remove(animateName);
			if (keepResources.get(animateName) == null) {
				resourceCache.remove(animateName);
				if (GameMain.openglMode)
					unregisterTexture(animateName, res);
					
				if (res instanceof PipAnimateSet && ((PipAnimateSet) res).isBody == false) {
					releaseImageOfAnimate((PipAnimateSet)res);
				}
			}
		}
	}
		
	//释放动画函数，是AnimateCache中最复杂的函数 
	public static void releaseAnimate(IAnimateOwner owner, String animateName, boolean forceRemove) {
		// Eviction happens only once no owner is left. clearPendingReleaseAnimate passes a null
		// owner, which releases an entry only when its owner list ends up empty.
		Object res = resourceCache.get(animateName);
		if (res != null) {
			// 取到拥有此资源的主体列表，从中释放owner拥有的本资源。如果此owner
			// 不拥有本资源，或者owner为空，不执行此步操作
			Vector owners = (Vector) resourceOwner.get(animateName);
			if (owners != null) {
				for (int i = 0; i < owners.size(); i++) {
					if (owners.elementAt(i) == owner) {
						owners.removeElementAt(i);
						i--;
					}
				}
			}

			// 如果主体为空，则释放资源
			if (owners == null || owners.size() == 0) {
				resourceOwner.remove(animateName);

				// Example: with GameConfig.animateCacheType 2, or with forceRemove true, the entry
				// goes at once unless it is pinned. With any other type and forceRemove false, it
				// is only added to pendingReleaseResource, and a second such call for a name
				// already deferred does nothing.
				if (forceRemove || !pendingReleaseResource.containsKey(animateName)) {
					if (!forceRemove
							&& GameConfig.animateCacheType != 2)
						// 仅在加入列表中尝试，在回合后再具体判断
						pendingReleaseResource.put(animateName, animateName);
					else {
						pendingReleaseResource.remove(animateName);
						if (keepResources.get(animateName) == null) {
							resourceCache.remove(animateName);
							if(GameMain.openglMode)
								unregisterTexture(animateName, res);
							if (res instanceof PipAnimateSet && ((PipAnimateSet) res).isBody == false) {
								releaseImageOfAnimate((PipAnimateSet)res);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Pinned names leave the set only through clear.
	 */
	public static void registerKeepResource(String animateName){
		keepResources.put(animateName, animateName);
	}
	
	/**
	 * Synchronous counterpart of requestAnimate: returns a cached object as is, and otherwise
	 * reads the bytes and decodes them at once without recording any owner. With keep false, the
	 * decoded object is returned without being cached.
	 */
	public static Object loadAnimate(String animateName, boolean keep) {
		byte[] data;
		Object resource = resourceCache.get(animateName);
		if (resource == null) {
			data = GameMain.resourceManager.findResource(animateName);
			resource = loadDataToAnimate(animateName, data, keep);
		}
		return resource;
	}
	
    private static Object loadDataToAnimate(String animateName, byte[] data, boolean keep){
    	Object result = null;
		// Type 1 decodes an animation and loads each of its images through loadAnimate with the
		// same keep flag. Types 2, 4 and 8 give an ImageSet, 5 an EquipmentSet and 6 a body set
		// via loadBodyFile; type 7 only asks the particle manager for a player and leaves the
		// result null. Decode failures are swallowed and yield null, except for type 5, which
		// returns the EquipmentSet even when load throws.
		switch (ResourceManager.resourceType(animateName)) {
			case 1:
				PipAnimateSet as;
				try { as = new PipAnimateSet(data); } catch (Exception e) { break; }
				as.fileName = animateName;
				String[] imgs = as.getAllImageName();
				for (int i = 0; i<imgs.length; i++) {
					// An image that fails to decode is passed on as null.
					as.setImage(imgs[i], (ImageSet) loadAnimate(imgs[i], keep));
				}
				result = as;
				break;
	
			case 2:
			case 4:
			case 8: {
				try {
					result = new ImageSet(data);
				} catch (Exception e) {
				}
				break;
			}
			case 5:{
				EquipmentSet es = new EquipmentSet();
				try {
					es.load(animateName, data);
				} catch (Exception e) {
				}
				result = es;
				break;
			}
			case 6:{
				try{
					result = PipAnimateSet.loadBodyFile(animateName, data);
				} catch(Exception e){
				}
				break;
			}
			case 7:{
				try{
					GameMain.particleEffectManager.getPlayer(animateName, 0);	
				} catch(Exception e){
				}
				break;
			}
		}
		// Only with keep is the result cached, given its textures and pinned; a null result is
		// never cached.
		if(result == null) return null;
		else if (keep) {
			resourceCache.put(animateName, result);
			if (GameMain.openglMode)
				registerTexture(animateName, result);
			registerKeepResource(animateName);
		}
		return result;
    }

	/**
	 * Cached names include pinned entries and entries waiting for deferred release.
	 */
	public static boolean isResourceCached(String animateName) {
		return resourceCache.containsKey(animateName);
	}
	
	/**
	 * Only a name that is already cached is reloaded. The new object replaces the cached entry,
	 * has its textures bound again and becomes pinned.
	 */
	public static void updateCache(String resName, byte[] ctnData){
		if(resourceCache.containsKey(resName)){
			loadDataToAnimate(resName, ctnData,true);
		}
	}
}
