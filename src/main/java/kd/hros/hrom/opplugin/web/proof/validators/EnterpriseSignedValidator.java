/*
 * Blocks an operation until a proof application's enterprisesignstatus is "1", and names the
 * blocked operation in the error text. That name is looked up at runtime in the hrom_proofapply
 * form metadata. The toolbar button or dropdown item whose operation key matches the current
 * operation supplies it, with form or list metadata searched first depending on where the request
 * came from. Names found are cached in the hrom app cache. If no name is found, a
 * constructor-supplied name is used, and failing that the operation name from the base validator.
 */
package kd.hros.hrom.opplugin.web.proof.validators;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.commonfield.DropdownItem;
import kd.bos.metadata.form.BillFormAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.BarItemAp;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hros.common.constants.ProofApplyConstants;

/**
 * 操作企业签署状态校验
 * 校验企业签署状态必须为"企业已签署"
 * <p>
 * 支持两种调用方式：
 * 1. 使用默认构造函数
 * 2. 使用带参数的构造函数，传入操作显示名称（fallback）
 */
public class EnterpriseSignedValidator extends StatusValidatorTemplate implements ProofApplyConstants {

    private static final Log LOG = LogFactory.getLog(EnterpriseSignedValidator.class);

    /**
     * Shared app cache name; entries outlive this validator instance, so later checks of the same
     * operation skip the metadata read.
     */
    private static final String APP_CACHE_KEY = "hrom";
    private static final String BTN_NAME_CACHE_PREFIX = "BTN_NAME_";
    // 缓存后缀，用于区分单据列表和表单页面的同名按钮
    private static final String CACHE_SUFFIX_FORM = "_F";
    /**
     * A button with the same operation key can carry a different caption on the list than on the
     * form, so the two are cached under separate keys.
     */
    private static final String CACHE_SUFFIX_LIST = "_L";
    /**
     * Held apart from the template's custom message: it only fills the operation name inside the
     * message and never replaces the message itself.
     */
    private final String operationDisplayName;

    /**
     * 无参构造函数
     * 显示名称从元数据获取，获取不到时使用 getOperationName() 的返回值
     */
    public EnterpriseSignedValidator() {
        this.operationDisplayName = null;
    }

    /**
     * 带操作显示名称的构造函数
     * 优先从元数据动态获取按钮名称，如果获取失败则使用传入的 fallback 值
     *
     * @param operationDisplayName 操作显示名称（fallback）
     */
    public EnterpriseSignedValidator(String operationDisplayName) {
        this.operationDisplayName = operationDisplayName;
    }

    @Override
    protected String getSelectFields() {
        return "id,enterprisesignstatus";
    }

    @Override
    protected boolean isValid(DynamicObject statusSource) {
        String signStatus = statusSource.getString("enterprisesignstatus");
        // Only "1" passes; every other value, null included, fails.
        return "1".equals(signStatus);
    }

    @Override
    protected String getErrorMessage() {
        String operationName = getActualOperationName();
        // The operation name fills the %s placeholder, so the text reads as "finish enterprise
        // signing first, then" followed by that operation's caption.
        return ResManager.loadKDString("请先完成企业签署，再%s。",
                "EnterpriseSignedValidator_1", "hros-hrom-opplugin", operationName);
    }

    /**
     * 获取实际的操作名称
     *
     * @return 操作名称
     */
    private String getActualOperationName() {
        // 优先从元数据获取按钮名称
        String buttonName = getButtonDisplayNameFromMetadata();
        // Metadata wins even over a name passed to the constructor; an empty string counts as not
        // found, so the next source is tried.
        if (buttonName != null && !buttonName.isEmpty()) {
            return buttonName;
        }

        // 使用传入的operationDisplayName作为fallback
        if (this.operationDisplayName != null && !this.operationDisplayName.isEmpty()) {
            return this.operationDisplayName;
        }

        // 最后使用父类的getOperationName()
        return getOperationName();
    }

    /**
     * 从元数据动态获取按钮名称
     * 流程：
     * 1. 获取operateKey
     * 2. 从表单meta动态获取按钮名称
     * 3. 缓存结果供后续使用
     *
     * @return 按钮名称，如果获取失败返回null
     */
    private String getButtonDisplayNameFromMetadata() {
        try {
            // Without an operation key there is nothing to match buttons against, so the caller
            // falls back to the other name sources.
            String operateKey = getOperateKey();
            if (operateKey == null || operateKey.isEmpty()) {
                return null;
            }

            // 判断按钮是来自单据列表还是表单页面
            boolean fromForm = isFromForm();
            // For example, operate key confirm from the form page in zh_CN gives the cache key
            // BTN_NAME_confirm_F_zh_CN, so each language keeps its own caption.
            String cacheKey = BTN_NAME_CACHE_PREFIX + operateKey + (fromForm ? CACHE_SUFFIX_FORM : CACHE_SUFFIX_LIST)
                    + "_" + RequestContext.get().getLang();
            IHRAppCache cache = HRAppCache.get(APP_CACHE_KEY);
            String cached = (String) cache.get(cacheKey, String.class);
            if (cached != null) {
                return cached;
            }

            // 动态查找按钮名称
            String result = lookupButtonNameFromMetadata(operateKey, fromForm);
            // A failed lookup is not cached, so the metadata is read again on every later check of
            // that operation.
            if (result != null) {
                cache.put(cacheKey, result);
            }
            return result;

        } catch (Exception e) {
            // Any error in the cache or metadata access becomes null here, so the name falls back
            // instead of the validation failing.
            LOG.warn("Failed to get button display name from metadata, operateKey={}", getOperateKey(), e);
            return null;
        }
    }

    /**
     * 从元数据中查找按钮名称
     *
     * @param operateKey 操作标识
     * @param fromForm   是否来自表单页面
     * @return 按钮名称，如果未找到返回null
     */
    private String lookupButtonNameFromMetadata(String operateKey, boolean fromForm) {
        // The metadata is always read for the hrom_proofapply form, whichever entity the operation
        // runs on.
        String metaDataId = MetadataDao.getIdByNumber("hrom_proofapply", MetaCategory.Form);

        if (metaDataId == null || metaDataId.isEmpty()) {
            return null;
        }

        FormMetadata formMetaData =
                (FormMetadata) MetadataDao.readRuntimeMeta(metaDataId, MetaCategory.Form);
        if (formMetaData == null) {
            return null;
        }

        // 根据来源优先查找对应的元数据
        if (fromForm) {
            // 优先从表单元数据获取，找不到再从列表获取
            String name = findButtonNameInItems(formMetaData.getItems(), operateKey);
            if (name != null) {
                return name;
            }
            return findButtonNameInListMeta(formMetaData.getItems(), operateKey);
        } else {
            // 优先从列表元数据获取，找不到再从表单获取
            String name = findButtonNameInListMeta(formMetaData.getItems(), operateKey);
            if (name != null) {
                return name;
            }
            return findButtonNameInItems(formMetaData.getItems(), operateKey);
        }
    }

    /**
     * 判断是否来自表单页面
     *
     * @return true表示来自表单页面，false表示来自单据列表
     */
    private boolean isFromForm() {
        try {
            // Only a variable isFromForm with value "Y" counts as the form page; a missing option,
            // a missing variable or any other value means the list.
            return getOption() != null && getOption().containsVariable("isFromForm")
                    && "Y".equals(getOption().getVariableValue("isFromForm"));
        } catch (Exception e) {
            // An error reading the option is treated as coming from the list.
            return false;
        }
    }

    /**
     * 在items中查找按钮名称
     *
     * @param items      控件列表
     * @param operateKey 操作标识
     * @return 按钮名称
     */
    private String findButtonNameInItems(List<ControlAp<?>> items, String operateKey) {
        if (items == null) {
            return null;
        }

        for (ControlAp<?> ctrlAp : items) {
            // Only toolbar items are searched, and only at this level of the list; nested
            // containers are not walked.
            if (ctrlAp instanceof BarItemAp) {
                BarItemAp barItem = (BarItemAp) ctrlAp;

                // 检查当前按钮
                if (operateKey.equals(barItem.getOperationKey())) {
                    // A matching button with an empty caption does not end the search; its
                    // dropdown items and later buttons are still checked.
                    String name = barItem.getName() != null ? barItem.getName().getLocaleValue() : null;
                    if (name != null && !name.isEmpty()) {
                        return name;
                    }
                }

                // 检查下拉按钮
                if (barItem.getDropdownItems() != null) {
                    // A dropdown entry is matched by its own operation key, so a menu item can
                    // supply the name even when its parent button has another key.
                    for (DropdownItem item : barItem.getDropdownItems()) {
                        if (operateKey.equals(item.getOperationKey())) {
                            String title =
                                    item.getTitle() != null ? item.getTitle().getLocaleValue() : null;
                            if (title != null && !title.isEmpty()) {
                                return title;
                            }
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * 在BillFormAp的列表元数据中查找按钮名称
     *
     * @param items      控件列表
     * @param operateKey 操作标识
     * @return 按钮名称
     */
    private String findButtonNameInListMeta(List<ControlAp<?>> items, String operateKey) {
        if (items == null) {
            return null;
        }

        for (ControlAp<?> ctrlAp : items) {
            // The list page's toolbar is reached through the list metadata of the BillFormAp
            // entry, which is then searched with the same item scan.
            if (ctrlAp instanceof BillFormAp) {
                BillFormAp billFormAp = (BillFormAp) ctrlAp;
                FormMetadata listMeta = billFormAp.getListMeta();
                if (listMeta != null) {
                    String name = findButtonNameInItems(listMeta.getItems(), operateKey);
                    if (name != null) {
                        return name;
                    }
                }
            }
        }

        return null;
    }
}
