/*
 * Loads the plan-dimension entries (display name plus associated entity key) with one platform
 * query and keeps them in a set that treats two entries as the same when their entity key matches.
 * After loading, the set is re-sorted by entity key in reverse order. Every lookup then reads that
 * order: the flag checks, the position queries and the key-to-name map. The order is derived from
 * the entity keys, not from the stored sequence, so two instances with the same keys give the same
 * positions.
 */
package kd.mpscmm.msplan.business.inventory;

import java.io.Serializable;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 库存维度model 包含名称、标识，有序。 加载后按实体标识倒序排列
 * 
 */
public class InventoryDimension implements Serializable {

	/**
	 * Entries unique by entity key (Entry equality), iterated in reverse entity-key order once
	 * init has finished.
	 */
	private Set<Entry> entrys;
	/**
	 * Lazily built copy of the entity keys in the same order as entrys; it is never rebuilt, so
	 * entrys must not change after the first read.
	 */
	private List<String> entityNames;

	public InventoryDimension(Object id) {
		QFilter[] filters = { new QFilter("id", "=", id) };
		init(filters);
	}

	public InventoryDimension(String org, String number) {
		QFilter[] filters = { new QFilter("number", "=", number) };
		init(filters);
	}

	public InventoryDimension() {
		init(null);
	}

	/**
	 * Reads rows in entry sequence order, then replaces the set with a copy sorted by entity key
	 * descending. For example, "bd_material" is a prefix of "bd_materialgroup", so it sorts lower
	 * and ends up second: bd_materialgroup at index 0, bd_material at index 1.
	 */
	private void init(QFilter[] filters) {

		this.entrys = new LinkedHashSet<>(3);
		// 查询计划维度分录中的维度名称与关联实体
		try (DataSet ds = QueryServiceHelper.queryDataSet("InventoryLevelBasePlugin.getElementList", "msplan_plan_dimension",
				"entryentity.dimensionname,entryentity.associationobject",
				filters, "entryentity.seq")) {
			// When two rows share an entity key, the first one read is kept and the later display
			// name is dropped, because LinkedHashSet.add ignores an element equal to one already
			// present.
			for (Row d : ds) {
				String name = d.getString(0);
				String entity = d.getString(1);
				this.addEntry(name, entity);
			}
		}

		// 按实体标识倒序排序
		this.entrys = this.entrys.stream().sorted(Comparator.comparing(Entry::getEntityName).reversed())
				.collect(Collectors.toCollection(LinkedHashSet::new));
	}

	/**
	 * 新增库存维度实体
	 * 
	 * @param displayName 显示名称
	 * @param entityName  实体标识
	 */
	private void addEntry(String displayName, String entityName) {
		InventoryDimension.Entry entry = new InventoryDimension.Entry(displayName, entityName);
		this.entrys.add(entry);
	}

	/**
	 * 实体是否存在
	 * 
	 */
	public boolean exist(String entityName) {
		return this.getEntityNames().contains(entityName);
	}

	/**
	 * 获取库存维度实体标识集合, 顺序按实体标识倒序
	 * 
	 */
	public List<String> getEntityNames() {

		// Built on the first call and reused afterwards. The exist, has* and getIndex methods all
		// go through this cached list.
		if (this.entityNames == null) {
			this.entityNames = this.entrys.stream().map(InventoryDimension.Entry::getEntityName)
					.collect(Collectors.toList());
		}
		return this.entityNames;
	}

	/**
	 * 获取库存维度实体标识-显示名称对照
	 * 
	 */
	public Map<String, String> getEntityToNameMap() {
		// A new map is built on each call in entrys order, so callers may change it. The keys
		// cannot collide because entrys is already unique by entity key.
		Map<String, String> map = new LinkedHashMap<>(8);
		for (InventoryDimension.Entry entry : entrys) {
			map.put(entry.entityName, entry.displayName);
		}
		return map;
	}

	/**
	 * 是否有物料维度
	 * 
	 */
	public boolean hasMt() {
		List<String> entityNames = this.getEntityNames();
		return entityNames.contains("bd_material");
	}

	/**
	 * 是否有物料组维度
	 * 
	 */
	public boolean hasGrp() {
		List<String> entityNames = this.getEntityNames();
		return entityNames.contains("bd_materialgroup");
	}

	/**
	 * 是否同时拥有物料维度和物料组维度
	 * 
	 */
	public boolean hasMtAndGrp() {
		List<String> entityNames = this.getEntityNames();
		return entityNames.contains("bd_material") && entityNames.contains("bd_materialgroup");
	}

	/**
	 * Ignores order and display names: equal when both sets are the same size and contain the same
	 * entity keys.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		InventoryDimension that = (InventoryDimension) o;
		if (that.entrys.size() != entrys.size()) {
			return false;
		}
		return that.entrys.containsAll(entrys);
	}

	/**
	 * Set hashing sums the element hashes, so it ignores order just as equals does. It depends
	 * only on entity keys, which keeps it consistent with equals.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(entrys);
	}

	/**
	 * 获取实体顺序
	 * 
	 */
	public int getIndex(String type) {
		// Returns -1 when the entity key is not among the dimensions.
		return this.getEntityNames().indexOf(type);
	}

	/**
	 * 获取实体顺序
	 * 
	 */
	public Map<String, Integer> getIndex() {

		// Maps each entity key to its position in the reverse-sorted order, for example
		// {bd_materialgroup=0, bd_material=1}.
		Map<String, Integer> map = new HashMap<>(8);
		List<String> entityNames = this.getEntityNames();
		for (int i = 0; i < entityNames.size(); i++) {
			map.put(entityNames.get(i), i);
		}
		return map;
	}

	/**
	 * 库存维度项目
	 * 
	 */
	public static class Entry implements Serializable {

		static final long serialVersionUID = 42L;

		private String displayName;

		/**
		 * Defaults to "A" and is left out of equals and hashCode.
		 */
		private String type = "A";

		private String entityName;

		public Entry(String displayName, String entityName) {
			this.displayName = displayName;
			this.entityName = entityName;
		}

		public String getDisplayName() {
			return displayName;
		}

		public void setDisplayName(String displayName) {
			this.displayName = displayName;
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		public String getEntityName() {
			return entityName;
		}

		public void setEntityName(String entityName) {
			this.entityName = entityName;
		}

		/**
		 * Identity is the entity key alone, so entries with different display names or types still
		 * compare equal.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
			if (o == null || getClass() != o.getClass())
				return false;
			Entry entry = (Entry) o;
			return Objects.equals(entityName, entry.entityName);
		}

		@Override
		public int hashCode() {
			return Objects.hash(entityName);
		}
	}
}
