/*
 * Insertion-ordered map that, after each insertion, drops its oldest entry once its size exceeds
 * capacity.
 */
package cn.brarilin.survey;

import java.util.LinkedHashMap;
import java.util.Map;

public class FixedLinkedHashMap<K, V> extends LinkedHashMap<K, V>
{
	private int capacity;
	
	public FixedLinkedHashMap(int capacity) {
        super();
        this.capacity = capacity;
    }
	@Override
	protected boolean removeEldestEntry(Map.Entry<K,V> eldest) {
        return super.size() > capacity;
    } 
}
