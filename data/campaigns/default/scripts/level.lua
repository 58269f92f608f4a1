-- Script of the level (key "Level").

local STARTING_CVS = 4
local MIN_CVS = 3

-- A few CVs to hire from, and the narrative shown at the start; its last page enables the goal.
function init(level)
	for i = 1, STARTING_CVS do
		level:getCvCharacters():addRandom()
	end
	level:addNarrative({
		T("Welcome to your new office! Your first employees are on their way in."),
		T("Staff without a task sit down at a free desk and work. They fetch coffee, water and food and use the toilet when the office has them.")
			.. " " .. T("Your first goal: grow the team to four employees. Open the staff menu and hire someone from the CVs.")
			.. "<GOAL:hire_staff>",
	}, false)
end

-- A recruiter sent headhunting (see headhunt in character.lua) brings a CV of the chosen job, of at
-- least the chosen level and at most the recruiter's own, and is free again.
local function headhunted(level)
	local employees = level:getPlayerCompany():getEmployees()
	for i = 0, employees.size - 1 do
		local recruiter = employees:get(i)
		local minLevel = recruiter:getInt("headhunt_target_level", 0)
		if minLevel > 0 then
			local maxLevel = math.max(minLevel, recruiter:getJobLevel("recruiter"))
			local cv = level:getCvCharacters():addRandomWithJob(math.random(minLevel, maxLevel), recruiter:getString("headhunt_target_job"))
			cv:setHeadhunted(true)
			recruiter:setInt("headhunt_target_level", 0)
		end
	end
end

-- New candidates keep coming while there are only a few CVs left. The first new day brings the
-- first newspaper edition. A company that has run out of money loses the level.
function dayHasChanged(level, previousDateTime, newDateTime)
	if not level:getBoolean("first_edition_added") then
		level:setBoolean("first_edition_added", true)
		level:addNewspaperFromFile(newDateTime, "data/campaigns/default/newspapers/first_edition.json")
	end
	headhunted(level)
	if level:getCvCharacters():size() < MIN_CVS then
		level:getCvCharacters():addRandom()
	end
	if level:isLevelInProgress() and level:getPlayerCompany():getMoney() < 0 then
		level:setState("failed")
		level:gameover()
	end
end
