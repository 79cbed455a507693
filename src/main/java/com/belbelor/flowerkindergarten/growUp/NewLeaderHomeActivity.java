package com.belbelor.flowerkindergarten.growUp;

/**
 * Leader's home tab: the same screen as the teacher home.
 */
public class NewLeaderHomeActivity extends TeacherHomeActivity {
}
