/*
 * Root of a process definition: a name, start and end place names, and separate lists for places,
 * each activity kind, arcs, start and notice rules, actions, auto actions and listeners. Only the
 * three strings have setters, all through setProperty; every list getter returns the field itself,
 * so a caller's changes act on this element's list.
 */
package com.callavel.design.model.element;

import java.util.ArrayList;
import java.util.List;

/**
 * 流程：&lt;process name="" start="开始库所" end="结束库所"&gt;，下有库所、活动、弧和流程级规则
 */
public class Process extends BaseMElement {
	private String name;
	/**
	 * Held as a place name string; nothing in this class checks it against placeList.
	 */
	private String start;
	private String end;
	private List<Label> labelList = new ArrayList<Label>();
	private List<Place> placeList = new ArrayList<Place>();
	/**
	 * Each activity kind keeps its own list and there is no combined list here, so a search for an
	 * activity by name must cover each of them.
	 */
	private List<BusinessActivity> businessActivityList = new ArrayList<BusinessActivity>();
	private List<StaticActivity> staticActivityList = new ArrayList<StaticActivity>();
	private List<AutoActivity> autoActivityList = new ArrayList<AutoActivity>();
	private List<AndActivity> andActivityList = new ArrayList<AndActivity>();
	private List<XorActivity> xorActivityList = new ArrayList<XorActivity>();
	private List<IfElseActivity> ifElseActivityList = new ArrayList<IfElseActivity>();
	private List<ConditionActivity> conditionActivityList = new ArrayList<ConditionActivity>();
	/**
	 * Arcs are kept in their own list beside the places and activities.
	 */
	private List<Arc> arcList = new ArrayList<Arc>();
	/**
	 * Rules, actions and listeners at this level belong to the process as a whole, apart from
	 * those inside its activities.
	 */
	private List<StartRule> startRuleList = new ArrayList<StartRule>();
	private List<NoticeRule> noticeRuleList = new ArrayList<NoticeRule>();
	private List<HasAction> hasActionList = new ArrayList<HasAction>();
	private List<AutoAction> autoActionList = new ArrayList<AutoAction>();
	private List<Listener> listenerList = new ArrayList<Listener>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		setProperty("name", name);
	}

	public String getStart() {
		return start;
	}

	public void setStart(String start) {
		setProperty("start", start);
	}

	public String getEnd() {
		return end;
	}

	public void setEnd(String end) {
		setProperty("end", end);
	}

	public List<Label> getLabelList() {
		return labelList;
	}

	public List<Place> getPlaceList() {
		return placeList;
	}

	public List<BusinessActivity> getBusinessActivityList() {
		return businessActivityList;
	}

	public List<StaticActivity> getStaticActivityList() {
		return staticActivityList;
	}

	public List<AutoActivity> getAutoActivityList() {
		return autoActivityList;
	}

	public List<AndActivity> getAndActivityList() {
		return andActivityList;
	}

	public List<XorActivity> getXorActivityList() {
		return xorActivityList;
	}

	public List<IfElseActivity> getIfElseActivityList() {
		return ifElseActivityList;
	}

	public List<ConditionActivity> getConditionActivityList() {
		return conditionActivityList;
	}

	public List<Arc> getArcList() {
		return arcList;
	}

	public List<StartRule> getStartRuleList() {
		return startRuleList;
	}

	public List<NoticeRule> getNoticeRuleList() {
		return noticeRuleList;
	}

	public List<HasAction> getHasActionList() {
		return hasActionList;
	}

	public List<AutoAction> getAutoActionList() {
		return autoActionList;
	}

	public List<Listener> getListenerList() {
		return listenerList;
	}
}
