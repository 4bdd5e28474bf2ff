/*
 * Stand-in of the host platform's bill form control: carries the metadata of the bill's list.
 */
package kd.bos.metadata.form;

/**
 * 单据表单控件替身
 */
public class BillFormAp extends ControlAp<Object> {

    private final FormMetadata listMeta;

    public BillFormAp(FormMetadata listMeta) {
        this.listMeta = listMeta;
    }

    public FormMetadata getListMeta() {
        return listMeta;
    }
}
