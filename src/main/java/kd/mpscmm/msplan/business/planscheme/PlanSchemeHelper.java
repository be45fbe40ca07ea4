/*
 * Builds a PlanScheme model from the plan-scheme record whose number matches, or returns null when
 * no such record exists. Plan dimensions come from one entry collection. Each dimension is named
 * after the matching field's display name on the plan-template metadata, and default "qty" and
 * "datetime" dimensions are appended when the record does not list them. Key indicators come from
 * a second entry collection. Each indicator then triggers its own data-source-config query, keyed
 * by its id. The steps run in order: header, dimensions, indicators.
 */
package kd.mpscmm.msplan.business.planscheme;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.common.planscheme.model.DsConfig;
import kd.mpscmm.common.planscheme.model.Keyindicator;
import kd.mpscmm.common.planscheme.model.PlanDimension;
import kd.mpscmm.common.planscheme.model.PlanScheme;

public class PlanSchemeHelper {

	/**
	 * Loads through the cached loader by number. Dimensions and indicators are set only when their
	 * entry collections are non-null; otherwise those properties are left as the PlanScheme
	 * defaults.
	 */
	public static PlanScheme getPlanScheme(String planSchemeNumber) {
	
		DynamicObject planschemeDyn = BusinessDataServiceHelper.loadSingleFromCache(
				"msplan_plannscheme", new QFilter("number", "=", planSchemeNumber).toArray());
			if (planschemeDyn == null) {
				return null;
			}
			PlanScheme planScheme = new PlanScheme();
			planScheme.setId(planschemeDyn.getLong("id"));
			planScheme.setName(planschemeDyn.getString("name"));
			planScheme.setNumber(planschemeDyn.getString("number"));
			DynamicObjectCollection entryentitpds = planschemeDyn.getDynamicObjectCollection("entryentitpds");

			if (entryentitpds != null) {
				// 记录预加载的模板属性，避免循环获取
				MainEntityType planTplType = EntityMetadataCache
						.getDataEntityType("msplan_plantemplate");
				// The template field map is fetched once, outside the loop. Every dimension key,
				// and both defaults, look up their display name in it.
				Map<String, IDataEntityProperty> planTplProps = planTplType.getAllFields();
				List<PlanDimension> planDimensions = new ArrayList<>(8);
				for (DynamicObject entry : entryentitpds) {
					PlanDimension planDimension = new PlanDimension();
					planDimension.setId(entry.getLong("id"));
					String dimFieldKey = entry.getString("planname");
					String propName = "";
					// A key that is not a template field, or a field without a display name, gives
					// an empty name but still produces a dimension.
					IDataEntityProperty prop = planTplProps.get(dimFieldKey);
					if (prop != null) {
						LocaleString propLocalDisplayName = prop.getDisplayName();
						propName = propLocalDisplayName == null ? "" : propLocalDisplayName.getLocaleValue();
					}
					planDimension.setName(propName);
					planDimension.setNumber(dimFieldKey);
					String dimDisplayProp = entry.getString("dimdisplayprop");
					// A blank display property falls back to "number"; the appended default
					// dimensions never get this value or an id.
					planDimension.setDimDisplayProp(StringUtils.isBlank(dimDisplayProp)?"number":dimDisplayProp);
					planDimensions.add(planDimension);
				}
				// 标记已存在的维度
				Set<String> existingDimKeys = new HashSet<>(planDimensions.size());
				for (PlanDimension dim : planDimensions) {
					existingDimKeys.add(dim.getNumber());
				}
				// Defaults go after the stored dimensions in a fixed order, so a scheme that lists
				// neither ends with [..., qty, datetime].
				addDefaultDimensionIfAbsent(planDimensions, existingDimKeys, planTplProps, "qty");
				addDefaultDimensionIfAbsent(planDimensions, existingDimKeys, planTplProps, "datetime");
				planScheme.setPlanDimensions(planDimensions);
			}

			// 计划方案表体关键指标
			DynamicObjectCollection entryentitydkdts = planschemeDyn
					.getDynamicObjectCollection("entryentitydkdt");
			// Returning here skips the indicator list, leaving keyindicators unset rather than
			// empty.
			if (entryentitydkdts == null) {
				return planScheme;
			}
			List<Keyindicator> keyindicators = new ArrayList<>(8);
			for (DynamicObject entry : entryentitydkdts) {
				Keyindicator keyindicator = new Keyindicator();
				DynamicObject kdyn = entry.getDynamicObject("keyindicator");
				keyindicator.setId(kdyn.getLong("id"));
				keyindicator.setName(kdyn.getString("name"));
				keyindicator.setNumber(kdyn.getString("number"));
				keyindicator.setType(kdyn.getString("type"));
				keyindicator.setEditable(kdyn.getBoolean("editable"));
				keyindicator.setFormula(kdyn.getString("formula"));
				keyindicator.setAggtype(kdyn.getString("aggtype"));
				DynamicObject defaultUnitObj = kdyn.getDynamicObject("defaultunit");
				// An indicator without a default unit stores null instead of an id.
				keyindicator.setDefaultunit(defaultUnitObj != null ? defaultUnitObj.getLong("id") : null);
				keyindicator.setUnittype(kdyn.getString("unittype"));
				// 获取对应的数据源配置表数据
				DynamicObjectCollection resourceDataconfigDyn = getResourceDataConfig(keyindicator.getId());
				// Runs one query per indicator, so building a scheme with n indicators costs n
				// extra queries.
				if (resourceDataconfigDyn != null) {
					List<DsConfig> dataSourceConfigurations = new ArrayList<>(8);
					for (DynamicObject resourceDataconfig : resourceDataconfigDyn) {
						DsConfig configuration = new DsConfig();
						configuration.setId(resourceDataconfig.getLong("id"));
						// Only the id and the source bill number are copied, although the query
						// selects more columns.
						configuration.setSrcbill(resourceDataconfig.getString("billfieldtransfer.srcbill.number"));
						dataSourceConfigurations.add(configuration);
					}
					keyindicator.setDsConfigs(dataSourceConfigurations);
				}
				keyindicators.add(keyindicator);
			}
			planScheme.setKeyindicators(keyindicators);
		return planScheme;
	
	}

	/**
	 * 获取数据来源
	 * 
	 */
	private static DynamicObjectCollection getResourceDataConfig(Long cgnumberId) {
		// Matches config rows whose cgnumber equals the key indicator id; results are ordered by
		// config number.
		QFilter cgnumberfilter = new QFilter("cgnumber", "=", cgnumberId);
		return QueryServiceHelper.query("mrp_resource_dataconfig", "id,number,name," + "billfieldtransfer,billfieldtransfer.srcbill.id,billfieldtransfer.srcbill.number,"
				+ "filter_tag,creator.id,createtime,modifier.id,modifytime,issystemdesign", new QFilter[] { cgnumberfilter }, "number");
	}
	
	/**
	 * 维度不存在时按模板字段补充默认维度
	 */
	private static void addDefaultDimensionIfAbsent(List<PlanDimension> dimensions, Set<String> existingKeys,
			Map<String, IDataEntityProperty> planTplProps, String fieldKey) {
		// Only the keys gathered from the stored entries are checked. This call does not add
		// fieldKey to the set.
		if (existingKeys.contains(fieldKey)) {
			return;
		}
		PlanDimension defaultDim = new PlanDimension();
		defaultDim.setNumber(fieldKey);
		// 获取字段名称
		IDataEntityProperty prop = planTplProps.get(fieldKey);
		String name = "";
		if (prop != null) {
			LocaleString displayName = prop.getDisplayName();
			name = displayName == null ? "" : displayName.getLocaleValue();
		}
		defaultDim.setName(name);
		dimensions.add(defaultDim);
	}

}
