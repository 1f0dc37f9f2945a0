/*
 * Holds only public static final String keys, dotted paths grouped by prefix, with no methods and
 * no state. Because each is a compile-time constant, Java copies its value into every class that
 * references it, so a changed value takes effect there only after those classes are recompiled.
 */
package com.prilaro.ext.solutions.common;

public class AppStringKeyConstants {
	
	/**
	 * Application keys
	 */
	
	public static final String LABEL_HEADER = "pcm.creator.label.header";
	public static final String LABEL_FOOTER = "pcm.creator.label.footer";
	/**
	 * The two boolean labels use the com.label prefix rather than pcm.creator, unlike the header
	 * and footer keys above.
	 */
	public static final String LABEL_TRUE = "com.label.boolean.true";
	public static final String LABEL_FALSE = "com.label.boolean.false";
	
	public static final String TITLE_WINDOW = "pcm.creator.title.window";
	public static final String LABEL_CONTENTS = "pcm.creator.label.contents";
	public static final String SECTION_HEADER_POLICY = "pcm.creator.section.header.policy";
	/**
	 * The key ends in the plural "procedures" while the constant name is singular; lookups go by
	 * the exact key string.
	 */
	public static final String SECTION_HEADER_PROCEDURE = "pcm.creator.section.header.procedures";
	public static final String LABEL_REVIEW_COMMENTS = "pcm.creator.label.reviewcomments";
	public static final String LABEL_ENTER_COMMENTS = "pcm.creator.label.enterreviewcomments";
	public static final String LINK_ADD_NEW_PROCED = "pcm.creator.link.addnewprocedure";
	/**
	 * Despite the LINK_ prefix this key sits under "label", just as LINK_OPEN_ALL and
	 * LINK_CLOSE_ALL sit under "toc"; constant names and key paths do not follow one scheme.
	 */
	public static final String LINK_ENTER_PROCED_NAME = "pcm.creator.label.enterprocedurename";
	public static final String LABEL_OMIT = "pcm.creator.procedure.label.omit";
	/**
	 * Key segments are case-sensitive strings, and these two keep a capital "Add" in the middle of
	 * the key.
	 */
	public static final String LABEL_ADD_PROC_ABOVE = "pcm.creator.procedure.label.Add.procedure.above";
	public static final String LABEL_ADD_PROC_BELOW = "pcm.creator.procedure.label.Add.procedure.below";
	public static final String LINK_SAVE = "pcm.creator.link.save";
	public static final String LINK_CANCEL = "pcm.creator.link.cancel";
	public static final String LINK_SUBMIT = "pcm.creator.link.submit";
	public static final String LINK_UPDATE_SEQ = "pcm.creator.link.updatesequence";
	public static final String LINK_PRINT_VIEW = "pcm.creator.link.printerview";
	public static final String LINK_PRINT = "pcm.creator.link.print";
	public static final String LINK_EDIT_VIEW = "pcm.creator.link.editview";
	public static final String LINK_OPEN_ALL = "pcm.creator.toc.open.all";
	public static final String LINK_CLOSE_ALL = "pcm.creator.toc.close.all";
	/**
	 * LABEL_SEQUENCE, LABEL_ORDER and LABEL_NEW all map to keys under pcm.creator.title rather
	 * than a label path.
	 */
	public static final String LABEL_SEQUENCE = "pcm.creator.title.update.order";
	public static final String LABEL_ORDER = "pcm.creator.title.order";
	public static final String LABEL_NEW = "pcm.creator.title.new.procedure";
	public static final String ONE_FIELD = "pcm.creator.registry.error.one.field";
	public static final String MSG_ARE_YOU_SURE = "pcm.creator.msg.areyousure";
	public static final String MSG_TIMEOUT = "pcm.creator.msg.timeout";
	public static final String MSG_NO_ACCESS = "pcm.creator.error.message.noaccess";
	public static final String MSG_SAVE_FAILED = "pcm.creator.error.message.savefailed";
	public static final String MSG_EXCEED_CHAR = "pcm.creator.error.message.exceedcharacters";
	public static final String MSG_SAVED = "pcm.creator.msg.saved";
	public static final String MSG_ERROR = "pcm.creator.msg.error";
	public static final String MSG_ORDER_UPDATED = "pcm.creator.procedure.order.updated";
	/**
	 * This key is the MSG_ORDER_UPDATED key plus ".fail", so one key is a prefix of the other.
	 */
	public static final String MSG_ORDER_UPDATE_FAIL = "pcm.creator.procedure.order.updated.fail";
	public static final String MSG_PROCEDURE_DELETE_FAILED = "pcm.creator.procedure.delete.fail";
	public static final String MSG_PROCEDURE_DELETE_SUCCEEDED = "pcm.creator.procedure.delete.success";
	public static final String MSG_COMMENT_REQUIRED = "pcm.creator.prc.comment.required";
	public static final String MSG_POLICY_FIELD_REQUIRED = "pcm.creator.policy.field.required";
	public static final String MSG_PROCEDURE_FIELD_REQUIRED = "pcm.creator.procedure.field.required";
	public static final String MSG_PROC_FIELD_REQUIRED_BLANK = "pcm.creator.procedure.field.required.blank";
	public static final String MSG_PRC_FIELD_REQUIRED_P = "pcm.creator.prc.field.required.pos";
	
	public static final String APPROVAL_HISTORY_TEXT = "pcm.creator.approval.history.message";
	public static final String POLICY_STATUS_MESSAGE = "pcm.creator.status.message";
	
	/**
	 * LABEL_NAME is the only key here under the com.display prefix.
	 */
	public static final String LABEL_NAME = "com.display.name.format"; //Display name
	
	/**
	 * Application Keys for Creator Aware 
	 */
	
	public static final String ATTEST_FIELD_NOT_FOUND = "pcm.awareness.view.msg.field.not.found";
	/**
	 * The awareness keys share the pcm.awareness.view prefix, though their constants are named
	 * ATTEST_ and DOC_.
	 */
	public static final String ATTEST_LABEL_ATTEST_COMMENTS = "pcm.awareness.view.label.attestcomments";
	public static final String DOC_LINK_TEXT = "pcm.awareness.view.document.link.text";
	public static final String ATTEST_NO_ACCESS_ATTEST = "pcm.awareness.view.error.message.noaccess.attest";

	
}
