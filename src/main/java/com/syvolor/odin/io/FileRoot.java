/*
 * Splits a file name into a root type and a path by looking for one of three prefixes, and treats
 * names without any colon as resources. The constructor stores the result, while toType and
 * toPrefix convert between names, type codes and prefixes without building an object.
 */
package com.syvolor.odin.io;

public class FileRoot {
	private static final String PREFIX_RESOURCE = "res:";
	private static final String PREFIX_APP_STORE = "store:";
	private static final String PREFIX_SDCARD = "sdcard:";
	
	public static final int TYPE_INVALID = -1;
	public static final int TYPE_RESOURCE = 0;
	public static final int TYPE_APP_STORE = 1;
	public static final int TYPE_SDCARD = 2;
	
	private String m_FullName;
	private String m_Root;
	private int m_Type;
	private String m_Path;
	
	public FileRoot(String fullName) {
		m_FullName = fullName;
		int indexPrefix;
		
		// Prefixes are tested in the order resource, app store, sd card and can match anywhere in
		// the name, so "store:res:x" counts as a resource.
		indexPrefix = fullName.indexOf(PREFIX_RESOURCE);
		if(indexPrefix != -1) {
			m_Type = TYPE_RESOURCE;
			m_Root = PREFIX_RESOURCE;
			m_Path = m_FullName.substring(indexPrefix);
		} else {
			indexPrefix = fullName.indexOf(PREFIX_APP_STORE);
			if(indexPrefix != -1) {
				m_Type = TYPE_APP_STORE;
				m_Root = PREFIX_APP_STORE;
				m_Path = m_FullName.substring(indexPrefix);
			} else {
				indexPrefix = fullName.indexOf(PREFIX_SDCARD);
				if(indexPrefix != -1) {
					m_Type = TYPE_SDCARD;
					m_Root = PREFIX_SDCARD;
					m_Path = m_FullName.substring(indexPrefix);
				} else {
					// A name with no prefix and no colon, such as "img/a.png", becomes a resource
					// with the whole name as its path; any other colon makes it invalid with a
					// null root.
					if(m_FullName.indexOf(":") == -1) {
						m_Type = TYPE_RESOURCE;
						m_Root = PREFIX_RESOURCE;
						m_Path = m_FullName;
					} else {
						m_Type = TYPE_INVALID;
						m_Root = null;
						m_Path = m_FullName;
					}
				}
			}
		}
	}
	
	public String getFullName() {
		return m_FullName;
	}
	
	public int getType() {
		return m_Type;
	}
	
	public String getRoot() {
		return m_Root;
	}
	
	public String getPath() {
		return m_Path;
	}
	
	public static int toType(String fullName) {
		int type;
		if(fullName != null) {
			// The do/while(false) serves as a breakable block: the first matching test sets type
			// and breaks, in the same order the constructor uses.
			do {
				if(fullName.indexOf(PREFIX_RESOURCE) != -1) {
					type = FileRoot.TYPE_RESOURCE;
					break;
				}
				if(fullName.indexOf(PREFIX_APP_STORE) != -1) {
					type = FileRoot.TYPE_APP_STORE;
					break;
				}
				if(fullName.indexOf(PREFIX_SDCARD) != -1) {
					type = FileRoot.TYPE_SDCARD;
					break;
				}
				if(fullName.indexOf(":") == -1) {
					type = FileRoot.TYPE_RESOURCE;
					break;
				}
				type = FileRoot.TYPE_INVALID;
			} while(false);
		} else {
			type = FileRoot.TYPE_INVALID;
		}
		return type;
	}
	
	public static String toPrefix(int type) {
		String prefix;
		switch(type) {
			case FileRoot.TYPE_RESOURCE:
				prefix = PREFIX_RESOURCE;
				break;
			case FileRoot.TYPE_APP_STORE:
				prefix = PREFIX_APP_STORE;
				break;
			case FileRoot.TYPE_SDCARD:
				prefix = PREFIX_SDCARD;
				break;
			// TYPE_INVALID and any unknown code map to a null prefix.
			default:
				prefix = null;
		}
		return prefix;
	}
}
