/*
 * Cache that keeps its entries in a doubly linked list, newest or most recently read at the head,
 * and maps each key to its list node for direct lookup. put, get and get_create all move the
 * touched entry to the head. When a put pushes the list past a positive nMaxItems, the tail entry
 * is removed from both structures and its value is passed to onErase. get_create asks onCreate for
 * missing keys and stores non-null results through put. Each public method of the outer class is
 * synchronized on the instance, so the list and the map change together.
 */
package cn.brarilin.survey;

import java.util.HashMap;

public class LRUHashMap<K, V> {
	/**
	 * The list and the map must always hold the same keys: each map value is the node holding that
	 * key's item in items_list.
	 */
	NodeList<KVItem<K, V>> items_list = new NodeList<KVItem<K, V>>();
	HashMap<K, LRUHashMap.Node<KVItem<K, V>>> items_map = new HashMap<K, LRUHashMap.Node<KVItem<K, V>>>();
	/**
	 * Zero or a negative value turns eviction off.
	 */
	private int nMaxItems; // 最大容量
	/**
	 * May be null: then nothing is reported on eviction and get_create only returns existing
	 * values.
	 */
	OnMapEvent<K, V> mEvent;

	public interface OnEachEvent<V> {
		void call(V v_val);
	}

	public interface OnMapEvent<K, V> {
		void onErase(V v_val);

		V onCreate(K k_key);
	}

	public LRUHashMap(int nMaxItems, OnMapEvent<K, V> mEvent) {
		this.nMaxItems = nMaxItems;
		this.mEvent = mEvent;
	}

	public synchronized void put(K k_key, V v_val) {
		// An existing key's old node is unlinked first so the key has exactly one node and size
		// stays accurate; the old value is not passed to onErase.
		LRUHashMap.Node<KVItem<K, V>> v = items_map.get(k_key);
		if (v != null) {
			// 先删除元素，放到表头。重新建立
			items_list.unlink(v);
		}

		KVItem<K, V> o = new KVItem<K, V>(k_key, v_val);

		LRUHashMap.Node<KVItem<K, V>> n = items_list.linkFirst(o);
		items_map.put(k_key, n);

		// 超出最大容量时，移除末尾元素
		if (nMaxItems > 0 && items_list.size > nMaxItems) {
			// Each put adds at most one node, so removing one tail node restores the limit.
			// Example with nMaxItems 2: putting a, b, c gives c, b, a with size 3, and a is
			// evicted.
			n = items_list.unlinkLast();
			// The evicted item carries its own key, which is how the map entry is found.
			items_map.remove(n.item.key);
			if (mEvent != null) {
				mEvent.onErase(n.item.val);
			}
		}
	}

	/**
	 * 读取指定K对应的V值。如果没有，则通过 onCreate 创建并放到表头。
	 * 
	 * @param k_key
	 */
	public synchronized V get_create(K k_key) {
		LRUHashMap.Node<KVItem<K, V>> n = items_map.get(k_key);
		if (n != null) {
			items_list.moveFirst(n);
			return n.item.val;
		} else {
			if (mEvent != null) {
				// onCreate runs while this instance's lock is held; put below re-enters the same
				// lock, which Java allows.
				V v_val = mEvent.onCreate(k_key);
				// A null from onCreate stores nothing, so the next call for this key asks onCreate
				// again.
				if (v_val == null) {
					return null;
				}
				// put links it at the head and evicts the tail beyond nMaxItems.
				put(k_key, v_val);
				return v_val;
			} else {
				return null;
			}
		}
	}

	/**
	 * 读取指定K对应的V值。如果没有，则返回null。
	 * @param k_key
	 */
	public synchronized V get(K k_key) {
		LRUHashMap.Node<KVItem<K, V>> n = items_map.get(k_key);
		if (n != null) {
			// A plain read also counts as use and protects the entry from eviction.
			items_list.moveFirst(n);
			return n.item.val;
		} else {
			return null;
		}
	}

	/**
	 * 对所有元素触发 onErase 回调, then empties the map and the list.
	 */
	public synchronized void clear() {
		if (mEvent == null) {
			return;
		}

		// Callbacks run from head to tail, most recently used first.
		items_list.forEach(new OnEachEvent<KVItem<K, V>>() {
			@Override
			public void call(KVItem<K, V> v_val) {
				mEvent.onErase(v_val.val);
			}
		});
		items_map.clear();
		// A new list replaces the old one instead of unlinking each node.
		items_list = new NodeList<KVItem<K, V>>();
	}

	/**
	 * Keeps the key next to the value so an entry taken from the list tail can also be removed
	 * from the map.
	 */
	public static class KVItem<K, V> {
		K key;
		V val;

		KVItem(K key, V val) {
			this.key = key;
			this.val = val;
		}
	}

	/**
	 * Static node type shared by every NodeList; prev and next are null at the list ends.
	 */
	public static class Node<V> {
		V item;
		Node<V> next;
		Node<V> prev;

		Node(Node<V> prev, V element, Node<V> next) {
			this.item = element;
			this.next = next;
			this.prev = prev;
		}
	}

	/**
	 * 自定义的双向列表。方便更新
	 * @param <V>
	 */
	public class NodeList<V> {
		transient Node<V> first; //第一个节点
		transient Node<V> last; //最后一个节点
		/**
		 * Count of linked nodes; put compares it with nMaxItems.
		 */
		transient int size = 0;

		/**
		 * 第一个插入（放到表头）
		 *
		 * @param e
		 */
		public Node<V> linkFirst(V e) {
			// If the list was empty, the new node is both head and tail.
			final Node<V> f = first;
			final Node<V> newNode = new Node<>(null, e, f);
			first = newNode;
			if (f == null)
				last = newNode;
			else
				f.prev = newNode;
			size++;
			return newNode;
		}

		/**
		 * 最后一个插入（放到末尾）
		 *
		 * @param e
		 */
		public Node<V> linkLast(V e) {
			final Node<V> l = last;
			final Node<V> newNode = new Node<>(l, e, null);
			last = newNode;
			if (l == null)
				first = newNode;
			else
				l.next = newNode;
			size++;
			return newNode;
		}

		/**
		 * Inserts element e before non-null Node succ.
		 *
		 * @param e
		 * @param succ
		 */
		public Node<V> linkBefore(V e, Node<V> succ) {
			// succ must be a node of this list; a null pred means succ was the head.
			final Node<V> pred = succ.prev;
			final Node<V> newNode = new Node<V>(pred, e, succ);
			succ.prev = newNode;
			if (pred == null)
				first = newNode;
			else
				pred.next = newNode;
			size++;
			return newNode;
		}

		public Node<V> unlinkFirst() {
			// An empty list returns null instead of failing.
			if (size < 1) {
				return null;
			}
			final Node<V> f = first;
			final Node<V> next = f.next;
			f.next = null; // help GC
			first = next;
			if (next == null)
				last = null;
			else
				next.prev = null;
			size--;
			return f;
		}

		public void forEach(OnEachEvent<V> call) {
			if (call == null) {
				return;
			}

			for (Node<V> n = first; n != null; n = n.next)
				call.call(n.item);
		}

		/**
		 * 取末尾元素。并删除
		 */
		public Node<V> unlinkLast() {
			if (size < 1) {
				return null;
			}

			final Node<V> l = last;
			final Node<V> prev = l.prev;
			l.prev = null; // help GC
			last = prev;
			if (prev == null)
				first = null;
			else
				prev.next = null;
			size--;
			return l;
		}

		/**
		 * 删除元素。
		 *
		 * @param x
		 */
		public Node<V> unlink(Node<V> x) {
			// x must belong to this list; the size check only guards an empty list.
			if (size < 1) {
				return null;
			}

			final Node<V> next = x.next;
			final Node<V> prev = x.prev;

			// A head node has no prev, so first moves to its successor; likewise a tail moves last
			// back.
			if (prev == null) {
				first = next;
			} else {
				prev.next = next;
				x.prev = null;
			}

			if (next == null) {
				last = prev;
			} else {
				next.prev = prev;
				x.next = null;
			}

			size--;
			return x;
		}

		/**
		 * 更新节点连接关系。把指定元素放到表尾
		 *
		 * @param x
		 */
		public Node<V> moveLast(Node<V> x) {
			if (size == 0) {
				return null;
			}

			// 已经是last。无需处理
			if (x == last) {
				return last;
			}

			final Node<V> next = x.next;
			final Node<V> prev = x.prev;

			if (prev == null) {
				first = next;
			} else {
				prev.next = next;
				x.prev = null;
			}

			if (next == null) {
				last = prev;
			} else {
				next.prev = prev;
				x.next = null;
			}

			// Because x was not last, the list still has a tail after x is detached, so last is
			// non-null here; size is unchanged since x is relinked.
			last.next = x;
			x.prev = last;
			x.next = null;
			last = x;
			return x;
		}

		/**
		 * 更新节点连接关系。把指定元素放到表头
		 *
		 * @param x
		 */
		public Node<V> moveFirst(Node<V> x) {
			if (size == 0) {
				return null;
			}

			// 已经是first。无需处理
			if (x == first) {
				return x;
			}

			final Node<V> next = x.next;
			final Node<V> prev = x.prev;

			if (prev == null) {
				first = next;
			} else {
				prev.next = next;
				x.prev = null;
			}

			if (next == null) {
				last = prev;
			} else {
				next.prev = prev;
				x.next = null;
			}

			// x was not first, so first is non-null after detaching. Example: a, b, c with x = c
			// gives c, a, b.
			first.prev = x;
			x.next = first;
			x.prev = null;
			first = x;
			return x;
		}
	}
}
